package za.co.uweassist.web.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * What a DTO adds to the class the web client declares for it: extra imports, fields,
 * constructor parameters, constructor code and component references. The results DTOs add
 * nothing, so each call gives a new empty, modifiable list. Never part of the JSON.
 */
public interface WebClientDataType
{
	/**
	 * Kept out of the JSON; otherwise every implementing DTO would carry these lists as
	 * properties.
	 */
	@JsonIgnore
	default List<String> getAllImportAnnotations()
	{
		// A fresh list on each call, so a caller may add to it without affecting anyone else.
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllFields()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllConstructorParameters()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllConstructorBodies()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getComponentReferences()
	{
		return new ArrayList<>();
	}
}
