// Stand-in for the ActivityMaster cerial client's per-port sender timing.
package com.guicedee.activitymaster.cerialmaster.client;

/**
 * Timing for a COM port sender: retries per message, the gap between messages and the reply timeout, in ms.
 */
public record Config(int retry, long delayMs, long timeoutMs)
{
}
