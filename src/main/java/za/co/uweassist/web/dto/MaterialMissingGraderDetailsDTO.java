package za.co.uweassist.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader (with its station and line) that does not hold a material's image.
 */
@Getter
@Setter
public class MaterialMissingGraderDetailsDTO
{
	/**
	 * Boxed numbers, so a station or grader number may be null.
	 */
	private Integer stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
