package za.co.uweassist.messaging.client.images;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Sends the image buffer for a file number to the graders of one server.
 */
@Getter
@Setter
public class TransferImage extends TxMessage<TransferImage, RxMessage>
{
	private Integer fileNumber;

	public TransferImage(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// A null fileNumber is dropped. When set, the text is e.g. "TransferImage server=1
		// fileNumber=3".
		return new Object[]{"fileNumber", fileNumber};
	}
}
