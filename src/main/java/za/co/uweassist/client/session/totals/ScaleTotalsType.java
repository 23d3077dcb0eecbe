package za.co.uweassist.client.session.totals;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

/**
 * Weighed (scale) totals for one pack instruction, at session, line, station or timesheet level.
 * The per-hour totals use the same structure, keyed by the start of the hour.
 */
@Getter
@Setter
public class ScaleTotalsType
{
	/**
	 * unitCount and totalWeighedCount are separate fields. getWeighedUnits reads unitCount.
	 */
	private int unitCount;
	private int totalWeighedCount;
	private double totalWeighedWeight;
	private double weighedBoxes;
	private double weighedPallets;
	private double weighedBonusEkw;
	private double weighedEkwCount;
	private double weighedEkwEquivalent;
	private double weighedBonusCents;
	private int locks;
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
	private Map<OffsetDateTime, ScaleTotalsType> perHourTotals = new TreeMap<>();

	/**
	 * The units weighed, the same figure as unitCount.
	 */
	@JsonIgnore
	public int getWeighedUnits()
	{
		return unitCount;
	}
}
