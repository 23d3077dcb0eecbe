/*
 * Tests the Login and LoginStateCheck queue handlers through TestBus. Each test uses a fresh
 * random client key, sends JSON requests that must be answered with "done", and then looks for
 * outgoing queue messages that contain both that key and an expected fragment. In the sign-in test
 * the order matters: the state check before login must route to /login, and the one after login
 * must show the menu.
 */
package za.co.seltavia.web.server.login;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginTest
{
	/**
	 * Builds the Login request JSON by concatenation, with user name admin, the client key as
	 * localStorageKey and the given password.
	 */
	private static Object login(String client, String password)
	{
		return TestBus.requestQueue("Login", "{\"localStorageKey\":\"" + client + "\",\"data\":{\"userName\":\"admin\",\"password\":\"" + password + "\"}}");
	}

	/**
	 * True when at least one message sent to the queue contains both the client key and the text.
	 * Matching is by substring, so the random key keeps one test's messages apart from another's.
	 */
	private static boolean sent(String queue, String client, String text)
	{
		return !TestBus.sent("queue:" + queue, String.class, json -> json.contains(client) && json.contains(text))
		               .isEmpty();
	}

	@Test
	void aRightPasswordSignsTheClientIn()
	{
		String client = UUID.randomUUID()
		                    .toString();
		assertEquals("done", TestBus.requestQueue("LoginStateCheck", "{\"localStorageKey\":\"" + client + "\"}"));
		assertTrue(sent("LoginStateCheckUpdate", client, "\"pathRoute\":\"/login\""));

		assertEquals("done", login(client, "admin"));
		assertTrue(sent("LoginRedirectUpdate", client, "\"pathRoute\":\"/sessions\""));
		assertTrue(sent("ToastsUpdate", client, "Logged in successfully"));

		assertEquals("done", TestBus.requestQueue("LoginStateCheck", "{\"localStorageKey\":\"" + client + "\"}"));
		assertTrue(sent("MenuUpdate", client, "\"showMenu\":\"true\""));
	}

	@Test
	void aWrongPasswordIsRefused()
	{
		String client = UUID.randomUUID()
		                    .toString();
		assertEquals("done", login(client, "wrong"));
		assertTrue(sent("ToastsUpdate", client, "Login Failed"));
		assertTrue(sent("LoginFailUpdate", client, "Invalid user name or password"));
		// Passing the client as the text reduces the check to any redirect at all for this client.
		assertFalse(sent("LoginRedirectUpdate", client, client));
	}
}
