// Stand-in for the activity master's profile exception: a sign-in that is refused.
package com.guicedee.activitymaster.profiles.exceptions;

public class ProfileServiceException extends Exception
{
	public ProfileServiceException(String message)
	{
		super(message);
	}
}
