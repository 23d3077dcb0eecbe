package za.co.uweassist.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.session.totals.ResultsTotals;
import za.co.uweassist.client.session.totals.WasteTotalsType;

import java.util.UUID;

/**
 * A packing station of a session line, served by one grader. Results are kept per pack
 * instruction id, with one waste total for the station. The running counts and totals have one
 * slot per grader index (six); null means no data yet.
 */
@Getter
@Setter
public class Station<J extends Station<J>> extends ResultsTotals
{
	private UUID id;
	private Integer stationNumber;
	private Integer graderNumber;
	private Integer staffCountAtStation;
	private PackInstructionGroup packInstructionGroup;
	private WasteTotalsType wasteResult;
	private Integer[] graderIndexRunningCounts;
	private Double[] graderIndexRunningTotals;
	private Integer runningLockoutCount;

	/**
	 * The station's grader, resolved against the given shed by grader number.
	 */
	public Grader<?> getGrader(PackingShed<?> shed)
	{
		// A null shed gives null; the lookup is by graderNumber, not by grader id.
		return shed == null ? null : shed.getGrader(graderNumber);
	}

	/**
	 * The station number with at least two digits, e.g. "07".
	 */
	@JsonIgnore
	public String getStationNumberFormatted()
	{
		return formatted(stationNumber);
	}

	@JsonIgnore
	public String getStationFullName()
	{
		return fullName(stationNumber);
	}

	@JsonIgnore
	public String getStationShortName()
	{
		// Example: station 7 gives "S07"; a null station gives null rather than "Snull".
		return stationNumber == null ? null : "S" + formatted(stationNumber);
	}

	@JsonIgnore
	public long getTotalWasteCount()
	{
		// No waste result reads as 0, the same as a recorded zero.
		return wasteResult == null ? 0 : wasteResult.getUnitCount();
	}

	@JsonIgnore
	public double getTotalWasteWeight()
	{
		return wasteResult == null ? 0 : wasteResult.getTotalWasteWeight();
	}

	static String formatted(Integer stationNumber)
	{
		// Pads to two digits only: 7 gives "07", while 123 stays "123".
		return stationNumber == null ? null : String.format("%02d", stationNumber);
	}

	/**
	 * Shared with Grader.getStationFullName, so both name a station the same way, e.g. "Station
	 * 07".
	 */
	static String fullName(Integer stationNumber)
	{
		return stationNumber == null ? null : "Station " + formatted(stationNumber);
	}
}
