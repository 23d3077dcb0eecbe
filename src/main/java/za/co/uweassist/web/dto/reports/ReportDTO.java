package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Report figures of a session, pack instruction, line, station, staff member, timesheet or hour.
 * The "Vs" metrics compare a figure with the scale, barcode and intake figures; they are stored
 * with the report and stay null until computed.
 */
@Getter
@Setter
public class ReportDTO
{
	/**
	 * Every figure is boxed and starts null, so a figure the mapping never sets stays null rather
	 * than 0.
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
	/**
	 * This splits EKW at the target. In the report test, 14 EKW against a target of 10 gives 10
	 * here and 4 in packedBonusEkw.
	 */
	private Double packedUnderTargetEkw;
	private Double packedBonusEkw;
	/**
	 * Waste kg divided by kg per EKW, e.g. 3 kg at 4.5 kg per EKW gives about 0.67.
	 */
	private Double wasteAsEkw;
	private Double averageEkw;
	private Double averageWaste;

	private LocalDateTime first;
	private LocalDateTime last;
	/**
	 * Per-hour figures, ascending.
	 */
	private List<TimeReportDTO> timed = new ArrayList<>();

	private Double countVsScale;
	private Double countVsBarcode;
	private Double countVsIntake;
	private Double weightVsScale;
	private Double weightVsBarcode;
	private Double weightVsIntake;
	private Double unitsVsScale;
	private Double unitsVsBarcode;
	private Double unitsVsIntake;
	private Double boxesVsScale;
	private Double boxesVsBarcode;
	private Double boxesVsIntake;
	private Double palletsVsScale;
	private Double palletsVsBarcode;
	private Double palletsVsIntake;
	private Double locksVsScale;
	private Double locksVsBarcode;
	private Double locksVsIntake;
	private Double ekwCountVsScale;
	private Double ekwCountVsBarcode;
	private Double ekwCountVsIntake;
	private Double ekwEquivalentVsScale;
	private Double ekwEquivalentVsBarcode;
	private Double ekwEquivalentVsIntake;
}
