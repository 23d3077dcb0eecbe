// Stand-in for GuicedEE's queue API: delivers JSON text to the named queue's consumer in this process.
package com.guicedee.rabbit;

import io.vertx.core.Vertx;

public class QueuePublisher
{
	/**
	 * Queues travel on the event bus under this prefix, so a queue and an address of the same name
	 * never reach each other's consumers.
	 */
	public static final String PREFIX = "queue:";

	private final Vertx vertx;
	private final String queue;

	public QueuePublisher(Vertx vertx, String queue)
	{
		this.vertx = vertx;
		this.queue = queue;
	}

	public void publish(String message)
	{
		vertx.eventBus()
		     .send(PREFIX + queue, message);
	}
}
