// Stand-in for GuicedEE's client API: a hook run after the injector starts; its Unis are subscribed by the runner.
package com.guicedee.client.services.lifecycle;

import io.smallrye.mutiny.Uni;

import java.util.List;

public interface IGuicePostStartup<J extends IGuicePostStartup<J>>
{
	List<Uni<Boolean>> postLoad();

	Integer sortOrder();
}
