// Stand-in for GuicedEE's injection API: a hook run after the injector starts, in ascending sortOrder.
package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

public interface IGuicePostStartup<J extends IGuicePostStartup<J>>
{
	List<Future<Boolean>> postLoad();

	Integer sortOrder();
}
