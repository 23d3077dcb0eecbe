package za.co.uweassist.client.barcodes;

import lombok.Getter;
import lombok.Setter;

/**
 * Counts of the barcodes created (printed) and scanned for a pack instruction, overall or for one
 * day.
 */
@Getter
@Setter
public class BarcodeBatchSummary
{
	/**
	 * Primitive ints, so a count that was never set reads as 0, not null.
	 */
	private int barcodesCreated;
	private int barcodesScanned;
}
