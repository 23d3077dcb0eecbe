// Stand-in for the ActivityMaster cerial client's outbound message specification.
package com.guicedee.activitymaster.cerialmaster.client;

/**
 * One outbound serial message. Its text is built before it is queued; the sender writes it as given.
 */
public interface MessageSpec
{
	String getMessage();
}
