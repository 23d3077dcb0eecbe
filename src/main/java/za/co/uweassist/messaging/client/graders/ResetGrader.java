package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Restarts the grader; without a grader number, the server it is sent to.
 */
public class ResetGrader extends TxMessage<ResetGrader, RxMessage>
{
	/**
	 * Leave graderNumber null to address the server itself; the text then reads "ResetGrader
	 * server=1".
	 */
	public ResetGrader(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
