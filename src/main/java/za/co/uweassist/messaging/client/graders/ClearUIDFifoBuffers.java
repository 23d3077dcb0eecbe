/*
 * Sends only its class name and address. The assignedRetry given to the constructor is a primitive
 * double, so it is never null.
 */
package za.co.uweassist.messaging.client.graders;

import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Clears the grader's UID (staff tag) FIFO buffers.
 */
public class ClearUIDFifoBuffers extends TxMessage<ClearUIDFifoBuffers, RxMessage>
{
	public ClearUIDFifoBuffers(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}
}
