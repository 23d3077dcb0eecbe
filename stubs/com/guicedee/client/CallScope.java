// Stand-in for GuicedEE's call scope: what the injector knows about the call being served on this thread.
package com.guicedee.client;

public final class CallScope
{
	private static final ThreadLocal<String> WEB_CLIENT = new ThreadLocal<>();

	private CallScope()
	{
	}

	/**
	 * The web client (its local-storage key) whose queued message is being served, or null.
	 */
	public static String webClient()
	{
		return WEB_CLIENT.get();
	}

	public static void enter(String webClient)
	{
		WEB_CLIENT.set(webClient);
	}

	public static void exit()
	{
		WEB_CLIENT.remove();
	}
}
