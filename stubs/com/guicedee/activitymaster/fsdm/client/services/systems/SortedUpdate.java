// Stand-in for the activity master: the order of a system update, and whether it runs on every start.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate
{
	int sortOrder();

	int taskCount();

	boolean force() default false;
}
