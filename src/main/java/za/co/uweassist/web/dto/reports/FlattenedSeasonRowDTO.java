package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One season-report row per timesheet: where it was packed, by whom, its figures and station
 * summary values.
 */
@Getter
@Setter
public class FlattenedSeasonRowDTO
{
	/**
	 * Each property becomes a CSV column named after it when a season is exported.
	 */
	private String rowId;
	private String sessionName;
	/**
	 * "Scale" or "Barcode".
	 */
	private String type;
	private UUID packInstructionId;
	private String packInstructionName;
	private String packInstructionFileNumber;
	private String lineName;
	private String stationName;
	/**
	 * The station number is held as text, like the file number.
	 */
	private String stationNumber;
	private String staffName;
	private String staffNumber;
	private String timesheetId;

	/**
	 * Figures are boxed, so a missing value stays null and exports as an empty field.
	 */
	private Double count;
	private Double weight;
	private Double units;
	private Double boxes;
	private Double pallets;
	private Double locks;
	private Double ekwCount;
	private Double ekwEquivalent;
	private Double bonusEkw;
	private Double bonusEkwCents;
	private Double targetKg;
	private Double targetEkw;
	private Double wasteCount;
	private Double wasteKg;
	private Double wasteEkw;
	private Double packedUnderTargetEkw;
	private Double packedBonusEkw;
	private Double averageEkw;
	private Double averageWaste;
	/**
	 * In the export, first and last are written as ISO date-time text, not as timestamps.
	 */
	private LocalDateTime first;
	private LocalDateTime last;

	private Double totalWeighedCount;
	private Double totalWeighedWeight;
	private Double weighedBoxes;
	private Double weighedPallets;
	private Double weighedEkwCount;
	private Double weighedEkwEquivalent;
	/**
	 * Station waste, on the station's first row only.
	 */
	private Double totalWasteCount;
	private Double totalWasteWeight;
	private Double wastePercentageScale;
	private LocalDateTime timeOfLastWeighedTransaction;
	/**
	 * Last transaction more than five minutes before the report was built.
	 */
	private boolean lastLogOld;
	/**
	 * These are primitives, so they are always present: 0 or false when unset, never an empty CSV
	 * field.
	 */
	private int staffCountAtStation;
	private int entriesCountAtStation;
	private boolean unallocatedHasValues;
}
