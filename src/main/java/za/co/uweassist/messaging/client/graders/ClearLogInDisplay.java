/*
 * Carries no fields, so generateMessage writes only the command name and the server, grader and
 * group values that are not null.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears the grader's log-in display.
 */
public class ClearLogInDisplay extends TxMessage<ClearLogInDisplay, RxMessage>
{
	public ClearLogInDisplay(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
