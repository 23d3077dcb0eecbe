/*
 * Carries no fields. The on or off choice is made by sending this class rather than
 * SetDeviceModeEnabled, since each class name is its own command.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Switches the grader's device mode (staff clock-in) off.
 */
public class SetDeviceModeDisabled extends TxMessage<SetDeviceModeDisabled, RxMessage>
{
	public SetDeviceModeDisabled(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
