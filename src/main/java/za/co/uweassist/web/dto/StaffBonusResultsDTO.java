/*
 * Holds a staff member's bonus figures, with scanned and weighed values kept in separate groups.
 */
package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member's bonus figures, taken from their results.
 */
@Getter
@Setter
public class StaffBonusResultsDTO
{
	private String staffId;

	/**
	 * Scanned-barcode figures: count, bonus in cents and in EKW, and the EKW equivalent.
	 */
	private Double staffScannedCount;
	private Double staffScannedBonusCents;
	private Double staffScannedBonusEKW;
	private Double staffScannedEkwEquivalent;

	/**
	 * The matching figures for weighed packing.
	 */
	private Double staffWeighedCount;
	private Double staffWeighedBonusCents;
	private Double staffWeighedBonusEKW;
	private Double staffWeighedEkwEquivalent;

	/**
	 * Totals and scanned units, boxes and pallets.
	 */
	private Double totalWeighedCount;
	private Integer totalScannedCount;
	private Integer scannedUnits;
	private Double scannedBoxes;
	private Double scannedPallets;
}
