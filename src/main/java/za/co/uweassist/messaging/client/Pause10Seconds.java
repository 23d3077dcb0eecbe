package za.co.uweassist.messaging.client;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * A 10 second pause on the port (its delay), giving the graders time to process the previous step.
 */
public class Pause10Seconds extends TxMessage<Pause10Seconds, RxMessage>
{
	public Pause10Seconds(int comPort, int serverNumber)
	{
		// Retry and timeout are zero and there is no assigned retry, so only the 10000 ms delay
		// has any effect.
		super(10000, 0, 0, null, comPort, serverNumber);
	}
}
