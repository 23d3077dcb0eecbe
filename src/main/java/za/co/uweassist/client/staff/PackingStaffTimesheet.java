package za.co.uweassist.client.staff;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ResultsTotals;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One staff member's stint at a station in a packing session, with the totals packed during it per
 * pack instruction. The waste of the stint is kept under the all-zero UUID key of the waste
 * results.
 */
@Getter
@Setter
public class PackingStaffTimesheet extends ResultsTotals
{
	private UUID id;
	private UUID packingSessionId;
	private Integer stationNumber;
	/**
	 * The staff number of the packer; null when the stint is not linked to a staff member.
	 */
	private Integer staffMemberNumber;
	private String packingStaffName;
	private OffsetDateTime startDateTime;
	private OffsetDateTime endDateTime;
	private Map<UUID, WasteTotalsType> wasteResults = new LinkedHashMap<>();

	/**
	 * The sum of the per-instruction EKW targets.
	 */
	@JsonIgnore
	public double getTargetEkw()
	{
		// Only scale results count. Targets held on barcode results are not added.
		return scaleSum(ScaleTotalsType::getTarget);
	}

	@JsonIgnore
	public int getBarcodeTotalCount()
	{
		// The same sum as the inherited scanned count, under the session's naming.
		return (int) barcodeSum(BarcodeTotalsType::getTotalScannedCount);
	}

	@JsonIgnore
	public int getScaleTotalCount()
	{
		return (int) scaleSum(ScaleTotalsType::getTotalWeighedCount);
	}

	@JsonIgnore
	public long getWasteTotalCount()
	{
		// The cast drops the fraction of a double that only ever sums ints.
		return (long) sum(wasteResults, WasteTotalsType::getUnitCount);
	}

	@JsonIgnore
	public double getWasteTotalKg()
	{
		return sum(wasteResults, WasteTotalsType::getTotalWasteWeight);
	}

	@JsonIgnore
	public double getScaleWastePercentage()
	{
		// Waste against weighed kg. For example, 5 kg of waste and 45 kg weighed gives 10%.
		return wastePercentage(getWasteTotalKg(), getTotalWeighedWeight());
	}

	@JsonIgnore
	public double getBarcodeWastePercentage()
	{
		return wastePercentage(getWasteTotalKg(), getTotalScannedWeight());
	}

	/**
	 * The time of the first weighing over the scale results.
	 */
	@JsonIgnore
	public OffsetDateTime getTimeOfFirstWeighedTransaction()
	{
		// Unlike the session's version, the offset is kept here.
		return time(getScaleResults(), ScaleTotalsType::getTimeOfFirstWeighedTransaction, true);
	}

	/**
	 * The time of the first scan over the barcode results.
	 */
	@JsonIgnore
	public OffsetDateTime getTimeOfFirstScannedTransaction()
	{
		return time(getBarcodeResults(), BarcodeTotalsType::getTimeOfFirstWeighedTransaction, true);
	}

}
