/*
 * Starts the test bus and checks that at least one MaterialsSendBuffersToMessagingServer message
 * goes out with a null farm id.
 */
package za.co.seltavia.web.server;

import org.junit.jupiter.api.Test;

import za.co.uweassist.constants.actions.UWEServerMessage;

import static org.junit.jupiter.api.Assertions.assertFalse;

class BootWebServerTest
{
	@Test
	void startupSendsTheBuffersMessage()
	{
		TestBus.start();
		assertFalse(TestBus.sent("MaterialsSendBuffersToMessagingServer", UWEServerMessage.class, m -> m.getFarmId() == null)
		                   .isEmpty());
	}
}
