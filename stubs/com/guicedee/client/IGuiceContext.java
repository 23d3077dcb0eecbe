// Stand-in for GuicedEE's client API: the static gateway to the running Guice injector.
package com.guicedee.client;

import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;

public interface IGuiceContext
{
	/**
	 * The instance the injector provides for the class (honouring its scope).
	 */
	static <T> T get(Class<T> type)
	{
		return GuiceContext.instance().getInjector().getInstance(type);
	}

	static <T> T get(Key<T> key)
	{
		return GuiceContext.instance().getInjector().getInstance(key);
	}
}
