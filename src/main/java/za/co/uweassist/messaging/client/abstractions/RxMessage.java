package za.co.uweassist.messaging.client.abstractions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * A grader's reply: the grader that answered and the reply's content fields as text.
 * Replies arrive as maps in message data, so other properties are ignored when they are converted.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class RxMessage
{
	/**
	 * This is boxed, so a reply that lacks it leaves null rather than 0.
	 */
	private Integer graderNumber;
	/**
	 * Both content fields stay as text; each reply type states what they hold.
	 */
	private String contentString1;
	private String contentString2;
}
