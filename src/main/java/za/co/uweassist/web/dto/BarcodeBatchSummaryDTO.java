package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Barcodes created (printed) and scanned for a pack instruction, overall or for one day.
 */
@Getter
@Setter
public class BarcodeBatchSummaryDTO
{
	private int barcodesCreated;
	/**
	 * Both counts are primitive ints, so a missing count reads as 0, not null.
	 */
	private int barcodesScanned;
}
