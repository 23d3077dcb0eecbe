/*
 * Adds one field after the address, and the grader uses it to pick the single slot to clear.
 */
package za.co.uweassist.messaging.client.graders;

import lombok.Getter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears one image slot, by file number, on the grader.
 */
@Getter
public class ClearImageGrader extends TxMessage<ClearImageGrader, RxMessage>
{
	private final Integer fileNumber;

	public ClearImageGrader(Integer fileNumber, long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
		this.fileNumber = fileNumber;
	}

	@Override
	protected Object[] content()
	{
		// A null fileNumber is dropped, so with grader 4 on server 1 and file 7 the text reads
		// ClearImageGrader server=1 grader=4 fileNumber=7.
		return new Object[]{"fileNumber", fileNumber};
	}
}
