package za.co.uweassist.client.materials;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A named group of a farm's materials; every new material goes to "Default Category".
 */
@Getter
@Setter
public class MaterialCategory
{
	private UUID id;
	private String name;
	/**
	 * Starts empty; Farm reads it for every lookup, in category order and then list order.
	 */
	private List<Material<?>> materials = new ArrayList<>();
}
