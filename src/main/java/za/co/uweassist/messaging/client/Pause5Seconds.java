package za.co.uweassist.messaging.client;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * A 5 second pause on the port (its delay), giving the graders time to process the previous step.
 */
public class Pause5Seconds extends TxMessage<Pause5Seconds, RxMessage>
{
	public Pause5Seconds(int comPort, int serverNumber)
	{
		// Retry and timeout are zero and there is no assigned retry, so only the 5000 ms delay has
		// any effect.
		super(5000, 0, 0, null, comPort, serverNumber);
	}
}
