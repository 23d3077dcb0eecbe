/*
 * A staff member's results; as a WebClientDataType it declares no extra client-side code, and
 * those getters stay out of the JSON.
 */
package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member's results, taken from a results DTO.
 */
@Getter
@Setter
public class StaffResultsDTO implements WebClientDataType
{
	private String staffId;

	/**
	 * Scanned figures of this member: count, bonus in cents and in EKW, and EKW equivalent.
	 */
	private Double staffScannedCount;
	private Double staffScannedBonusCents;
	private Double staffScannedBonusEKW;
	private Double staffScannedEkwEquivalent;

	/**
	 * The same four figures for weighed packing.
	 */
	private Double staffWeighedCount;
	private Double staffWeighedBonusCents;
	private Double staffWeighedBonusEKW;
	private Double staffWeighedEkwEquivalent;

	/**
	 * Totals, separate from this member's own figures.
	 */
	private Double totalWeighedEkwEquivalent;
	private Double totalScannedEkwEquivalent;
	private Integer totalWeighedCount;
	private Integer totalScannedCount;
	private Integer scannedUnits;
	private Double scannedBoxes;
	private Double scannedPallets;
}
