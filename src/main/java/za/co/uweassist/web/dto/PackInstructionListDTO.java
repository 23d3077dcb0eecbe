package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of the pack instruction list with today's barcode summary.
 */
@Getter
@Setter
public class PackInstructionListDTO
{
	/**
	 * An Integer here, unlike the text form of PackInstructionDTO.fileNumber.
	 */
	private Integer fileNumber;
	private BarcodeBatchSummaryDTO summary;
}
