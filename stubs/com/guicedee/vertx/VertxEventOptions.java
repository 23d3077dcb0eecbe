// Stand-in for GuicedEE's Vert.x API: a handler on a named worker pool runs at most workerPoolSize messages at a time.
package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface VertxEventOptions
{
	boolean worker() default false;

	int workerPoolSize() default 20;

	String workerPool() default "";
}
