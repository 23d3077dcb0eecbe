// Stand-in for GuicedEE's client API: an immutable pair of values.
package com.guicedee.client.utils;

public class Pair<K, V>
{
	private final K key;
	private final V value;

	public Pair(K key, V value)
	{
		this.key = key;
		this.value = value;
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}
}
