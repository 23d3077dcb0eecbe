/*
 * Adds one optional statistics mode number after the address. It must be set before
 * generateMessage, or the grader receives no mode.
 */
package za.co.uweassist.messaging.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Sets which statistics the grader displays.
 */
@Getter
@Setter
public class SetStatsDisplayMode extends TxMessage<SetStatsDisplayMode, RxMessage>
{
	private Integer statMode;

	public SetStatsDisplayMode(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// A null statMode is omitted. A value of 2 gives statMode=2, unquoted because it is an
		// Integer.
		return new Object[]{"statMode", statMode};
	}
}
