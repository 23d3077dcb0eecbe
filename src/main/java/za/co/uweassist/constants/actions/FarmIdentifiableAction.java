package za.co.uweassist.constants.actions;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command to the FarmUpdate consumer: the action to take, the request message it is about (kept as
 * the same instance, not a copy) and extra named values.
 */
@Getter
@Setter
public class FarmIdentifiableAction<J>
{
	private FarmAction farmAction;
	/**
	 * Changes made through either reference are seen by both.
	 */
	private UWEServerMessage serverMessage;
	private Map<String, Object> properties = new LinkedHashMap<>();

	public FarmIdentifiableAction()
	{
	}

	public FarmIdentifiableAction(UWEServerMessage serverMessage)
	{
		this.serverMessage = serverMessage;
	}

	/**
	 * Returns this instead of void so calls can be chained.
	 */
	public FarmIdentifiableAction<J> setFarmAction(FarmAction farmAction)
	{
		this.farmAction = farmAction;
		return this;
	}

	public FarmIdentifiableAction<J> addProperty(String name, Object value)
	{
		// A second put with the same name replaces the value. Names keep the order they were first
		// added.
		properties.put(name, value);
		return this;
	}
}
