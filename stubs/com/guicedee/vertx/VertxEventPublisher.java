// Stand-in for GuicedEE's Vert.x API: sends payloads to the event-bus address it is named for, at once.
package com.guicedee.vertx;

import io.vertx.core.Vertx;

public class VertxEventPublisher<T>
{
	private final Vertx vertx;
	private final String address;

	public VertxEventPublisher(Vertx vertx, String address)
	{
		this.vertx = vertx;
		this.address = address;
	}

	/**
	 * To every consumer of the address.
	 */
	public void publish(T payload)
	{
		vertx.eventBus()
		     .publish(address, TypedCopy.of(payload));
	}

	/**
	 * To one consumer of the address.
	 */
	public void send(T payload)
	{
		vertx.eventBus()
		     .send(address, TypedCopy.of(payload));
	}
}
