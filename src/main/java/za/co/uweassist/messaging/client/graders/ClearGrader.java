/*
 * A command with no fields of its own, so the text it sends holds only the class name and
 * whichever server, grader and group values are set.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears the images stored on the grader.
 */
public class ClearGrader extends TxMessage<ClearGrader, RxMessage>
{
	public ClearGrader(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
