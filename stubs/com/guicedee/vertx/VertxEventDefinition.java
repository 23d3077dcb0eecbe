// Stand-in for GuicedEE's Vert.x API: makes a method the consumer of an event-bus address.
package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition
{
	String value();

	VertxEventOptions options() default @VertxEventOptions;
}
