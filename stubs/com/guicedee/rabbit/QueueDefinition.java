// Stand-in for GuicedEE's queue API: makes a listener class the consumer of a queue (in this process).
package com.guicedee.rabbit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QueueDefinition
{
	String value();

	QueueOptions options() default @QueueOptions;
}
