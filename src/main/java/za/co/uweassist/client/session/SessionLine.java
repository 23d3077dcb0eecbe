package za.co.uweassist.client.session;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.session.totals.ResultsTotals;
import za.co.uweassist.client.session.totals.WasteTotalsType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One packing line of a session, with its stations and its results per pack instruction id.
 */
@Getter
@Setter
public class SessionLine extends ResultsTotals
{
	private UUID id;
	private String name;
	private List<Station<?>> stations = new ArrayList<>();
	/**
	 * The group shown for the line; may be null.
	 */
	private PackInstructionGroup packInstructionGroup;
	private Set<Grader> missingGradersDetails = new LinkedHashSet<>();
	private Map<UUID, WasteTotalsType> wasteResults = new LinkedHashMap<>();

	/**
	 * The stations by station number; stations without a number are left out.
	 */
	@JsonIgnore
	public Map<Integer, Station<?>> getStationsMap()
	{
		// A TreeMap keeps station numbers ascending. With duplicate numbers, the last station in
		// list order wins.
		Map<Integer, Station<?>> map = new TreeMap<>();
		for (Station<?> station : stations)
		{
			if (station != null && station.getStationNumber() != null)
			{
				map.put(station.getStationNumber(), station);
			}
		}
		return map;
	}

	/**
	 * The group the line actually runs: its own group, else the group of its first station (in
	 * list order) that has one.
	 */
	@JsonIgnore
	public PackInstructionGroup getAssignedPackInstructionGroup()
	{
		// A group without an id counts as unset, so the stations are searched instead.
		if (packInstructionGroup != null && packInstructionGroup.getId() != null)
		{
			return packInstructionGroup;
		}
		for (Station<?> station : stations)
		{
			if (station != null && station.getPackInstructionGroup() != null)
			{
				return station.getPackInstructionGroup();
			}
		}
		// No station has a group, so the line's own group comes back, which may be null or have no
		// id.
		return packInstructionGroup;
	}

	@JsonIgnore
	public long getTotalWasteCount()
	{
		// The cast drops the fraction of a double that only ever sums ints.
		return (long) sum(wasteResults, WasteTotalsType::getUnitCount);
	}

	@JsonIgnore
	public double getTotalWasteWeight()
	{
		return sum(wasteResults, WasteTotalsType::getTotalWasteWeight);
	}

}
