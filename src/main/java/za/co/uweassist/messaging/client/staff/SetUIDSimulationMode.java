/*
 * Configures UID simulation on the grader. Its setters chain and return this command, so values
 * can be set in one expression before generateMessage.
 */
package za.co.uweassist.messaging.client.staff;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Starts or stops UID tag simulation: staff count, swipe interval in seconds, per server or station swap.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetUIDSimulationMode extends TxMessage<SetUIDSimulationMode, RxMessage>
{
	/**
	 * The three primitives are always written, as perServer=false, staffCount=0 and interval=0
	 * when left unset.
	 */
	private boolean perServer;
	private int staffCount;
	private int interval;
	private UIDOptionModes optionMode;

	public SetUIDSimulationMode(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// A full text reads, for example, perServer=true staffCount=20 interval=5
		// optionMode=SelfTerminate. Only optionMode can be absent, when null.
		return new Object[]{"perServer", perServer, "staffCount", staffCount, "interval", interval, "optionMode", optionMode};
	}

	public enum UIDOptionModes
	{
		SelfTerminate, Disable
	}
}
