package za.co.uweassist.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/**
 * A packing-material picture shown on the graders. Its number is the image number of its image;
 * number 0 is the farm's "no image" material.
 */
@Getter
@Setter
public class Material<J extends Material<J>>
{
	private UUID id;
	private String name;
	private String description;
	private String code;
	private UUID imageId;
	private UUID materialCategoryId;
	private MaterialImage<?> images;
	/**
	 * The category holding this material; not part of the JSON form (the category holds the
	 * material), materialCategoryId is.
	 */
	@JsonIgnore
	private MaterialCategory category;

	public void setCategory(MaterialCategory category)
	{
		this.category = category;
		// Keeps materialCategoryId in step with category, and a null category clears it. Setting
		// materialCategoryId directly does not touch category.
		materialCategoryId = category == null ? null : category.getId();
	}

	/**
	 * The checksum of this material's image, or null without an image.
	 */
	public Integer imageChecksum()
	{
		// Named without "get", so Jackson does not treat it as a JSON property.
		return images == null ? null : images.getChecksum();
	}
}
