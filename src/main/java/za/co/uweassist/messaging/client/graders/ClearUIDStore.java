/*
 * A field-less command whose text is the class name, server and, when set, grader and group, like
 * the other clear commands.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Formats the grader's store of UIDs (staff tags).
 */
public class ClearUIDStore extends TxMessage<ClearUIDStore, RxMessage>
{
	public ClearUIDStore(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
