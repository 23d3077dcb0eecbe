package za.co.uweassist.messaging.client;

import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled, ordered group of serial messages, published whole for the messaging server to run.
 */
@Getter
public class TaskGroupRequest
{
	@Setter
	private String title;
	/**
	 * The list is never replaced. addMessage appends, so messages keep the order they were added
	 * in.
	 */
	private final List<MessageSpec> messages = new ArrayList<>();

	public void addMessage(MessageSpec message)
	{
		messages.add(message);
	}
}
