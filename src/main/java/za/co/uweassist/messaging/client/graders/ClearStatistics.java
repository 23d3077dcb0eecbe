/*
 * Self-typed so that a subclass's setGroupName returns the subclass. Such a subclass sends its own
 * simple class name in place of ClearStatistics.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Zeroes the grader's statistics counters.
 */
public class ClearStatistics<J extends ClearStatistics<J>> extends TxMessage<J, RxMessage>
{
	public ClearStatistics(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
