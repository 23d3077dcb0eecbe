/*
 * Pairs a StaffAction with the request message and named extras. It is built by chaining: either
 * constructor first, then setStaffAction and addProperty, which both return this.
 */
package za.co.uweassist.constants.actions;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

import za.co.uweassist.constants.enumerations.StaffAction;

/**
 * A command to the StaffUpdate consumer: the staff action, the request message and extra named values.
 */
@Getter
@Setter
public class StaffIdentifiableAction<J>
{
	private StaffAction staffAction;
	private UWEServerMessage serverMessage;
	private Map<String, Object> properties = new LinkedHashMap<>();

	public StaffIdentifiableAction()
	{
	}

	public StaffIdentifiableAction(UWEServerMessage serverMessage)
	{
		this.serverMessage = serverMessage;
	}

	public StaffIdentifiableAction<J> setStaffAction(StaffAction staffAction)
	{
		this.staffAction = staffAction;
		return this;
	}

	public StaffIdentifiableAction<J> addProperty(String name, Object value)
	{
		// Adding a name again replaces its value but keeps the position it first took in the map.
		properties.put(name, value);
		return this;
	}
}
