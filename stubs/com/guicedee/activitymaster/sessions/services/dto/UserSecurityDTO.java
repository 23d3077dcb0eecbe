// Stand-in for the activity master's security state of the web client being served.
package com.guicedee.activitymaster.sessions.services.dto;

import com.google.inject.Inject;
import com.guicedee.activitymaster.sessions.services.ISessionLoginService;
import com.guicedee.client.CallScope;

public class UserSecurityDTO
{
	@Inject
	private ISessionLoginService<?> sessionLoginService;

	public boolean isLoggedIn()
	{
		return sessionLoginService.isLoggedIn(CallScope.webClient());
	}
}
