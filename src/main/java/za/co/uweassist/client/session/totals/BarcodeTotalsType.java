package za.co.uweassist.client.session.totals;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scanned (barcode) totals for one pack instruction. The first and last transaction times keep the
 * "weighed" names but hold the first and last scan.
 */
@Getter
@Setter
public class BarcodeTotalsType
{
	/**
	 * unitCount and totalScannedCount are separate fields. getScannedUnits reads unitCount.
	 */
	private int unitCount;
	private int totalScannedCount;
	private double totalScannedWeight;
	private double scannedBoxes;
	private double scannedPallets;
	private double scannedBonusEkw;
	private double scannedEkwCount;
	private double scannedEkwEquivalent;
	private double scannedBonusCents;
	/**
	 * Target in EKW; the target in kg is target * ekw.
	 */
	private double target;
	/**
	 * Kilograms per EKW unit.
	 */
	private double ekw;
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private OffsetDateTime timeOfLastWeighedTransaction;
	/**
	 * Keys order by instant first. Equal instants with different offsets remain distinct keys.
	 */
	private Map<OffsetDateTime, BarcodeTotalsType> perHourTotals = new TreeMap<>();

	/**
	 * The units scanned, the same figure as unitCount.
	 */
	@JsonIgnore
	public int getScannedUnits()
	{
		return unitCount;
	}
}
