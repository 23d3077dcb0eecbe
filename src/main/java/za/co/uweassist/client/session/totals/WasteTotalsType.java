package za.co.uweassist.client.session.totals;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

/**
 * Waste totals. A timesheet keeps its waste under the all-zero UUID key.
 */
@Getter
@Setter
public class WasteTotalsType
{
	/**
	 * Session, line and timesheet totals sum this int field as a double.
	 */
	private int unitCount;
	private double totalWasteWeight;
	private double wasteEkwCount;
	private double unitWeighedKgEkwEquivalent;
	/**
	 * There is no kg-per-EKW field here, so this target cannot be turned into kg on its own.
	 */
	private double target;
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private OffsetDateTime timeOfLastWeighedTransaction;
	private Map<OffsetDateTime, WasteTotalsType> perHourTotals = new TreeMap<>();

	/**
	 * The number of waste units, the same figure as unitCount.
	 */
	@JsonIgnore
	public int getTotalWasteCount()
	{
		return unitCount;
	}
}
