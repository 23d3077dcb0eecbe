// Stand-in for the activity master's sign-in request.
package com.guicedee.activitymaster.sessions.services.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserLoginDTO<J extends UserLoginDTO<J>>
{
	private String userName;
	private String password;
	/**
	 * The browser's local-storage key.
	 */
	private String webClientUUID;
	private Boolean rememberMe;
}
