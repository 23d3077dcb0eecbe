package za.co.uweassist.client.packinstruction;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import za.co.uweassist.client.materials.Material;

/**
 * The packing material in one image slot of a pack instruction.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PackingMaterial
{
	/**
	 * Null when the instruction's image slot is empty.
	 */
	private Material<?> material;
}
