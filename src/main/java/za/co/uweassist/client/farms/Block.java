package za.co.uweassist.client.farms;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A block of the farm, as the web client selects it: pack instructions are moved to it, and the
 * graders acknowledge it with a checksum each.
 */
@Getter
@Setter
public class Block
{
	/**
	 * graderChecksums starts empty, and a later acknowledgement from the same grader replaces the
	 * earlier one.
	 */
	private UUID id;
	/**
	 * The checksum each grader acknowledged for this block, by grader number.
	 */
	private Map<Integer, Integer> graderChecksums = new LinkedHashMap<>();
}
