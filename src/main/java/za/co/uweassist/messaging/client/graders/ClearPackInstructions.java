/*
 * The text holds only the class name and address. Retry, delay and timeout come from the caller,
 * as with every grader command here.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears the pack instructions stored on the grader.
 */
public class ClearPackInstructions extends TxMessage<ClearPackInstructions, RxMessage>
{
	public ClearPackInstructions(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
