/*
 * Sends the waste tare weight as a Double after the address. If it is null, the message carries
 * only the command name and address.
 */
package za.co.uweassist.messaging.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Sets the grader's waste tare weight.
 */
@Getter
@Setter
public class SetTareWasteWeight extends TxMessage<SetTareWasteWeight, RxMessage>
{
	private Double tareWeight;

	public SetTareWasteWeight(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// A Double is written by its toString, so 0.5 gives tareWeight=0.5 and a whole 2 gives
		// tareWeight=2.0.
		return new Object[]{"tareWeight", tareWeight};
	}
}
