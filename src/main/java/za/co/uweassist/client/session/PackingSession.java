package za.co.uweassist.client.session;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ResultsTotals;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.constants.enumerations.PackingSessionStatus;
import za.co.uweassist.web.dto.session.PackingSessionBonusStructureDTO;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One packing session (shift) of a packing shed: its lines and stations, its results per pack
 * instruction id (each with per-hour totals) and its bonus rules. The session-wide totals are sums
 * over the results; the waste totals are sums over wasteResults.
 */
@Getter
@Setter
public class PackingSession<J extends PackingSession<J>> extends ResultsTotals
{
	private UUID id;
	private String name;
	private String reportName;
	private PackingSessionStatus status;
	private OffsetDateTime planningDate;
	private OffsetDateTime startDate;
	private OffsetDateTime endDate;
	private UUID farmId;
	private UUID packshedId;
	private PackingSessionBonusStructureDTO bonusStructure;
	private List<SessionLine> lines = new ArrayList<>();
	/**
	 * Waste is kept apart from the inherited scale and barcode maps, keyed the same way.
	 */
	private Map<UUID, WasteTotalsType> wasteResults = new LinkedHashMap<>();
	private WasteTotalsType wasteResult;

	public SessionLine getLine(UUID lineId)
	{
		// Null entries in the line list are skipped.
		return lineId == null ? null : lines.stream()
		                                    .filter(l -> l != null && lineId.equals(l.getId()))
		                                    .findFirst()
		                                    .orElse(null);
	}

	/**
	 * Every station of every line, in line order.
	 */
	@JsonIgnore
	public List<Station<?>> getStations()
	{
		List<Station<?>> stations = new ArrayList<>();
		for (SessionLine line : lines)
		{
			if (line != null)
			{
				// Keeps line order, then station order within each line. A new list is built on
				// every call.
				stations.addAll(line.getStations());
			}
		}
		return stations;
	}

	@JsonIgnore
	public int getBarcodeTotalCount()
	{
		// These aliases return the inherited totals under the session's own names.
		return getTotalScannedCount();
	}

	@JsonIgnore
	public double getBarcodeTotalKg()
	{
		return getTotalScannedWeight();
	}

	@JsonIgnore
	public int getScaleTotalCount()
	{
		return getTotalWeighedCount();
	}

	@JsonIgnore
	public double getScaleTotalKg()
	{
		return getTotalWeighedWeight();
	}

	@JsonIgnore
	public double getWasteTotalCount()
	{
		// The unit counts are ints, but the sum comes back as a double.
		return sum(wasteResults, WasteTotalsType::getUnitCount);
	}

	@JsonIgnore
	public double getWasteTotalKg()
	{
		return sum(wasteResults, WasteTotalsType::getTotalWasteWeight);
	}

	@JsonIgnore
	public double getScaleWastePercentage()
	{
		// Waste against weighed kg. For example, 10 kg of waste and 90 kg weighed gives 10%.
		return wastePercentage(getWasteTotalKg(), getScaleTotalKg());
	}

	@JsonIgnore
	public double getBarcodeWastePercentage()
	{
		return wastePercentage(getWasteTotalKg(), getBarcodeTotalKg());
	}

	@JsonIgnore
	public LocalDateTime getTimeOfFirstWeighedTransaction()
	{
		OffsetDateTime first = time(getScaleResults(), ScaleTotalsType::getTimeOfFirstWeighedTransaction, true);
		// Results are compared by instant. The offset is then dropped, leaving the clock reading
		// at the stored offset.
		return first == null ? null : first.toLocalDateTime();
	}

	@JsonIgnore
	public LocalDateTime getTimeOfFirstScannedTransaction()
	{
		// The barcode accessor named "weighed" holds the first scan.
		OffsetDateTime first = time(getBarcodeResults(), BarcodeTotalsType::getTimeOfFirstWeighedTransaction, true);
		return first == null ? null : first.toLocalDateTime();
	}

	/**
	 * The session target in EKW units, from the bonus structure; 0 without one.
	 */
	@JsonIgnore
	public double getTargetEkw()
	{
		// A missing structure or a missing target both give 0.
		return bonusStructure == null || bonusStructure.getNumberOfUnitsOfTargetReachEKW() == null
				? 0 : bonusStructure.getNumberOfUnitsOfTargetReachEKW();
	}

	/**
	 * The session target in kg: the EKW target times the kg per EKW of the bonus structure.
	 */
	@JsonIgnore
	public double getTargetKg()
	{
		// For example, 100 EKW units at 12.5 kg per EKW gives 1250 kg. Without a structure the
		// result is 0.
		return bonusStructure == null ? 0 : getTargetEkw() * bonusStructure.getTargetReachEKW();
	}
}
