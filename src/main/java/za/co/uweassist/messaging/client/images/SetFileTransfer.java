package za.co.uweassist.messaging.client.images;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Announces to the grader the image file about to be sent: its number, type, size and checksum.
 */
@Getter
@Setter
public class SetFileTransfer extends TxMessage<SetFileTransfer, RxMessage>
{
	private Integer fileNumber;
	private Integer fileType;
	/**
	 * The transfer mode; the task-group upload sets it where the queued upload sets fileType.
	 */
	private Integer mode;
	private Integer fileSize;
	private Integer partialChecksum;

	public SetFileTransfer(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// Any of these left null is dropped from the text. An upload that sets only mode, or only
		// fileType, therefore sends just that one.
		return new Object[]{"fileNumber", fileNumber, "fileType", fileType, "mode", mode, "fileSize", fileSize, "partialChecksum", partialChecksum};
	}
}
