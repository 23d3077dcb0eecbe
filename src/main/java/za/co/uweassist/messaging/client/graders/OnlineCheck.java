package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;

/**
 * Asks the grader to answer; the answer arrives as a UnitOnline or UnitOffline event.
 */
public class OnlineCheck extends TxMessage<OnlineCheck, UnitOnlineAcknowledge>
{
	/**
	 * With no content fields, the text is the address alone, e.g. "OnlineCheck server=1 grader=5".
	 */
	public OnlineCheck(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
