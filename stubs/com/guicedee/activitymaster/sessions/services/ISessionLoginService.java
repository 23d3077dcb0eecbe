// Stand-in for the activity master's sign-in service: users and passwords come from the settings file users.properties.
package com.guicedee.activitymaster.sessions.services;

import com.google.inject.ImplementedBy;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.profiles.exceptions.ProfileServiceException;
import com.guicedee.activitymaster.sessions.services.dto.UserLoginDTO;

import java.util.UUID;

@ImplementedBy(SessionLoginService.class)
public interface ISessionLoginService<J extends ISessionLoginService<J>>
{
	/**
	 * Signs the web client in; a wrong or missing password is refused.
	 */
	void loginUser(UserLoginDTO<?> login, ISystems<?, ?> system, UUID... identityToken) throws ProfileServiceException;

	boolean isLoggedIn(String webClient);
}
