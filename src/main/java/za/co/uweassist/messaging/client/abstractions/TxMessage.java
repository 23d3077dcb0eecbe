package za.co.uweassist.messaging.client.abstractions;

import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import lombok.Getter;
import lombok.Setter;

import java.util.StringJoiner;
import java.util.UUID;

/**
 * A command sent to the graders on a COM port. J is the command itself, R the reply it expects.
 * <p>
 * {@link #generateMessage()} builds the text the sender writes, one form for every command:
 * {@code <CommandClass> server=<n> grader=<n> group=<name> <field>=<value> ...}, the command's own fields in
 * order after the address, null values left out and text values in double quotes,
 * e.g. {@code SetWeightFilter server=1 grader=4 filterSetting=2}.
 */
@Getter
@SuppressWarnings("unchecked")
public abstract class TxMessage<J extends TxMessage<J, R>, R extends RxMessage>
		implements MessageSpec
{
	private final long delay;
	/**
	 * retry is primitive and always present, while assignedRetry may be null.
	 */
	private final double retry;
	private final long timeout;
	private final Double assignedRetry;
	private final int comPort;
	@Setter
	private Integer serverNumber;
	@Setter
	private Integer graderNumber;
	private String groupName;
	private UUID id;
	private String message;

	/**
	 * assignedRetry is null for messages without a retry of their own, such as pauses.
	 */
	protected TxMessage(long delay, double retry, long timeout, Double assignedRetry, int comPort, int serverNumber)
	{
		this.delay = delay;
		this.retry = retry;
		this.timeout = timeout;
		this.assignedRetry = assignedRetry;
		this.comPort = comPort;
		this.serverNumber = serverNumber;
	}

	/**
	 * Returns J so the group can be set mid-chain on the concrete command.
	 */
	public J setGroupName(String groupName)
	{
		this.groupName = groupName;
		return (J) this;
	}

	/**
	 * Call this after the address and content fields are set. The text is a snapshot and is not
	 * rebuilt when they change later.
	 */
	public void generateMessage()
	{
		StringJoiner text = new StringJoiner(" ");
		// The simple class name is the command word, so renaming a subclass changes the text sent.
		text.add(getClass().getSimpleName());
		// A null grader or group is left out: a ResetGrader with only server 1 gives "ResetGrader
		// server=1".
		append(text, "server", serverNumber, "grader", graderNumber, "group", groupName);
		append(text, content());
		message = text.toString();
	}

	/**
	 * Gives the message a new unique id.
	 */
	public void generateId()
	{
		// Each call replaces the previous id.
		id = UUID.randomUUID();
	}

	/**
	 * The command's own fields as name, value pairs, in the order they appear in the message.
	 */
	protected Object[] content()
	{
		return new Object[0];
	}

	private static void append(StringJoiner text, Object... pairs)
	{
		// Pairs must alternate name and value. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
		{
			Object value = pairs[i + 1];
			if (value != null)
			{
				// Only String values are quoted. Numbers, booleans, enums and dates print through
				// toString, e.g. mode=true interval=FilterFast.
				text.add(pairs[i] + "=" + (value instanceof String ? "\"" + value + "\"" : value));
			}
		}
	}
}
