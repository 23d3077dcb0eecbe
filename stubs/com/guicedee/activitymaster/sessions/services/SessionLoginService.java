// Stand-in for the activity master's sign-in service: checks users.properties (on the classpath, or the file the USERS_FILE setting names).
package com.guicedee.activitymaster.sessions.services;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.profiles.exceptions.ProfileServiceException;
import com.guicedee.activitymaster.sessions.services.dto.UserLoginDTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class SessionLoginService implements ISessionLoginService<SessionLoginService>
{
	private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

	@Override
	public void loginUser(UserLoginDTO<?> login, ISystems<?, ?> system, UUID... identityToken) throws ProfileServiceException
	{
		String password = login.getUserName() == null ? null : users().getProperty(login.getUserName());
		if (password == null || !password.equals(login.getPassword()))
		{
			throw new ProfileServiceException("Invalid user name or password");
		}
		if (login.getWebClientUUID() != null)
		{
			loggedIn.add(login.getWebClientUUID());
		}
	}

	@Override
	public boolean isLoggedIn(String webClient)
	{
		return webClient != null && loggedIn.contains(webClient);
	}

	private static Properties users() throws ProfileServiceException
	{
		String file = System.getProperty("USERS_FILE", System.getenv("USERS_FILE"));
		Properties users = new Properties();
		try (InputStream in = file == null ? SessionLoginService.class.getResourceAsStream("/users.properties") : Files.newInputStream(Path.of(file)))
		{
			if (in != null)
			{
				users.load(in);
			}
		}
		catch (IOException e)
		{
			throw new ProfileServiceException("The users cannot be read: " + e.getMessage());
		}
		return users;
	}
}
