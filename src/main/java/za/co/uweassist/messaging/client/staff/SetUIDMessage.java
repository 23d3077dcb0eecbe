/*
 * Sends a tag and a time after the address. The tag is quoted because it is a String. The time is
 * unquoted and written by LocalDateTime.toString in ISO-8601 form.
 */
package za.co.uweassist.messaging.client.staff;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

import java.time.LocalDateTime;

/**
 * Simulates a staff tag swipe at the grader at the given time.
 */
@Getter
@Setter
public class SetUIDMessage extends TxMessage<SetUIDMessage, RxMessage>
{
	private String uidTag;
	private LocalDateTime createdOn;

	public SetUIDMessage(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// Either field is left out when null, so a message built without createdOn sends only the
		// tag.
		return new Object[]{"uidTag", uidTag, "createdOn", createdOn};
	}
}
