/*
 * A field-less command: the text it sends is the class name followed by the non-null server,
 * grader and group values.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears the grader's packing session.
 */
public class ClearSession extends TxMessage<ClearSession, RxMessage>
{
	public ClearSession(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
