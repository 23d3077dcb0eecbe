/*
 * Sends only its class name and address. Nothing in the command limits which images go, unlike
 * ClearImageGrader, which names a slot by file number.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears every image held in the grader's flash memory.
 */
public class ClearImagesAllOnFlashGrader extends TxMessage<ClearImagesAllOnFlashGrader, RxMessage>
{
	public ClearImagesAllOnFlashGrader(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
