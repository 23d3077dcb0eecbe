package za.co.uweassist.messaging.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.responses.GetFileInformationAcknowledge;

/**
 * Asks the grader for the number and checksum of a stored image file; the answer is a GetFileInformationAcknowledge.
 */
@Getter
@Setter
public class VerifyFileInformation extends TxMessage<VerifyFileInformation, GetFileInformationAcknowledge>
{
	private Integer fileNumber;
	private Integer imageChecksum;

	public VerifyFileInformation(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// Either field left null is dropped. The reply brings the number and checksum back as text
		// in contentString1 and contentString2.
		return new Object[]{"fileNumber", fileNumber, "imageChecksum", imageChecksum};
	}
}
