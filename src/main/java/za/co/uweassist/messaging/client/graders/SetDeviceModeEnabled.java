/*
 * Carries no fields. Sending this class rather than SetDeviceModeDisabled is what selects on,
 * because the class name is the command.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Switches the grader's device mode (staff clock-in) on.
 */
public class SetDeviceModeEnabled extends TxMessage<SetDeviceModeEnabled, RxMessage>
{
	public SetDeviceModeEnabled(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
