package za.co.uweassist.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the farm list, with the farm's summary counts.
 */
@Getter
@Setter
public class FarmListDTO
{
	private boolean system;
	private UUID id;
	private String name;
	/**
	 * Summary counts are primitives, so each is 0 when not set.
	 */
	private int shedCount;
	private int instructionsCount;
	private int materialsCount;
	private int staffCount;
}
