// Stand-in for GuicedEE's queue API: queue options (the in-process queues keep nothing across restarts).
package com.guicedee.rabbit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface QueueOptions
{
	boolean durable() default false;
}
