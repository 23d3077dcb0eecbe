/*
 * Sends a mode flag and an optional filter speed after the address. Enum values are written by
 * name, without quotes, since they are not Strings.
 */
package za.co.uweassist.messaging.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Switches the grader's weight simulation on or off, at the given filter speed.
 */
@Getter
@Setter
public class SetSimulationMode extends TxMessage<SetSimulationMode, RxMessage>
{
	/**
	 * A primitive, so it is always written, as mode=false unless it has been set.
	 */
	private boolean mode;
	private SimulationFilterModes interval;

	public SetSimulationMode(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// With the mode on at fast filtering the text ends mode=true interval=FilterFast. A null
		// interval drops that pair.
		return new Object[]{"mode", mode, "interval", interval};
	}

	public enum SimulationFilterModes
	{
		FilterOff, FilterFast
	}
}
