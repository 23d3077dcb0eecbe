// Stand-in for GuicedEE's injection API: the same key as the client API's ObjectBinderKeys.
package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;

public class ObjectBinderKeys
{
	public static final Key<ObjectMapper> DefaultObjectMapper = com.guicedee.client.implementations.ObjectBinderKeys.DefaultObjectMapper;
}
