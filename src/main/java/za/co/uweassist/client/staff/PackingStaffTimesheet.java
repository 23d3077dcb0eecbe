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
		return scaleSum(ScaleTotalsType::getTarget);
	}

	@JsonIgnore
	public int getBarcodeTotalCount()
	{
		return (int) barcodeSum(BarcodeTotalsType::getTotalScannedCount);
	}

	@JsonIgnore
	public double getBarcodeTotalBoxes()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBoxes);
	}

	@JsonIgnore
	public double getBarcodeTotalPallets()
	{
		return barcodeSum(BarcodeTotalsType::getScannedPallets);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusEkw()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBonusEkw);
	}

	@JsonIgnore
	public double getBarcodeTotalEkwCount()
	{
		return barcodeSum(BarcodeTotalsType::getScannedEkwCount);
	}

	@JsonIgnore
	public double getBarcodeTotalEkwEquivalent()
	{
		return barcodeSum(BarcodeTotalsType::getScannedEkwEquivalent);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusCents()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBonusCents);
	}

	@JsonIgnore
	public int getScaleTotalCount()
	{
		return (int) scaleSum(ScaleTotalsType::getTotalWeighedCount);
	}

	@JsonIgnore
	public double getScaleTotalBoxes()
	{
		return scaleSum(ScaleTotalsType::getWeighedBoxes);
	}

	@JsonIgnore
	public double getScaleTotalPallets()
	{
		return scaleSum(ScaleTotalsType::getWeighedPallets);
	}

	@JsonIgnore
	public double getScaleTotalBonusEkw()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusEkw);
	}

	@JsonIgnore
	public double getScaleTotalEkwCount()
	{
		return scaleSum(ScaleTotalsType::getWeighedEkwCount);
	}

	@JsonIgnore
	public double getScaleTotalEkwEquivalent()
	{
		return scaleSum(ScaleTotalsType::getWeighedEkwEquivalent);
	}

	@JsonIgnore
	public double getScaleTotalBonusCents()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusCents);
	}

	@JsonIgnore
	public long getWasteTotalCount()
	{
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
		return wastePercentage(getWasteTotalKg(), getTotalWeighedWeight());
	}

	@JsonIgnore
	public double getBarcodeWastePercentage()
	{
		return wastePercentage(getWasteTotalKg(), getTotalScannedWeight());
	}

	@JsonIgnore
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		return time(getScaleResults(), ScaleTotalsType::getTimeOfLastWeighedTransaction, false);
	}

	/**
	 * The time of the last scan ("late" means last).
	 */
	@JsonIgnore
	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		return time(getBarcodeResults(), BarcodeTotalsType::getTimeOfLastWeighedTransaction, false);
	}
}
