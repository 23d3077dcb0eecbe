package za.co.uweassist.web.dto.session;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.web.dto.WebClientDataType;

/**
 * Scanned (barcode), weighed (scale) and waste totals of a session, line, station, pack
 * instruction, timesheet or hour. Every field is boxed; null means "not set" (the mappers fill
 * defaults). LocalDateTime.MIN as a first-transaction time means "none yet".
 */
@Getter
@Setter
public class ResultsDTO implements WebClientDataType
{
	/**
	 * UUID text, or "" when unknown.
	 */
	private String packingSessionId;

	private Integer totalScannedCount;
	private Integer totalWeighedCount;
	private Integer totalWasteCount;
	private Integer locks;
	private Integer weighedUnits;
	private Integer scannedUnits;

	private Double totalScannedWeight;
	private Double totalWeighedWeight;
	private Double totalWasteWeight;

	private Double scannedEkwCount;
	private Double weighedEkwCount;
	private Double scannedEkwEquivalent;
	private Double weighedEkwEquivalent;
	private Double target;

	private Double scannedBonusEkw;
	private Double scannedBonusCents;
	private Double weighedBonusEkw;
	private Double weighedBonusCents;

	private Double weighedBoxes;
	private Double weighedPallets;
	private Double scannedBoxes;
	private Double scannedPallets;

	private Double wastePercentageScale;
	private Double wastePercentageBarcode;
	private Double weightPercentageScale;
	private Double weightPercentageBarcode;

	private LocalDateTime timeOfFirstWeighedTransaction;
	private LocalDateTime timeOfFirstScannedTransaction;

	/**
	 * Per hour, ascending.
	 */
	private TreeMap<LocalDateTime, ResultsDTO> perHourWeighedTotals;
	private TreeMap<LocalDateTime, ResultsDTO> perHourScannedTotals;

	/**
	 * Merges another result into this one (null fields count as zero, a null argument changes
	 * nothing): counts, units, weights, EKW, bonus, boxes, pallets, locks and target are summed;
	 * the earliest real first-transaction times are kept; per-hour totals are merged hour by hour;
	 * the waste percentages are recomputed from the merged weights.
	 */
	public void add(ResultsDTO other)
	{
		if (other == null)
		{
			return;
		}
		// Keeps this result's id and takes the other's only when this one is null or "".
		if (packingSessionId == null || packingSessionId.isEmpty())
		{
			packingSessionId = other.packingSessionId;
		}
		// After add every summed field is non-null: two nulls give 0. Integer sums past
		// Integer.MAX_VALUE wrap around, as int addition does.
		totalScannedCount = sum(totalScannedCount, other.totalScannedCount);
		totalWeighedCount = sum(totalWeighedCount, other.totalWeighedCount);
		totalWasteCount = sum(totalWasteCount, other.totalWasteCount);
		locks = sum(locks, other.locks);
		weighedUnits = sum(weighedUnits, other.weighedUnits);
		scannedUnits = sum(scannedUnits, other.scannedUnits);

		totalScannedWeight = sum(totalScannedWeight, other.totalScannedWeight);
		totalWeighedWeight = sum(totalWeighedWeight, other.totalWeighedWeight);
		totalWasteWeight = sum(totalWasteWeight, other.totalWasteWeight);

		scannedEkwCount = sum(scannedEkwCount, other.scannedEkwCount);
		weighedEkwCount = sum(weighedEkwCount, other.weighedEkwCount);
		scannedEkwEquivalent = sum(scannedEkwEquivalent, other.scannedEkwEquivalent);
		weighedEkwEquivalent = sum(weighedEkwEquivalent, other.weighedEkwEquivalent);
		target = sum(target, other.target);

		scannedBonusEkw = sum(scannedBonusEkw, other.scannedBonusEkw);
		scannedBonusCents = sum(scannedBonusCents, other.scannedBonusCents);
		weighedBonusEkw = sum(weighedBonusEkw, other.weighedBonusEkw);
		weighedBonusCents = sum(weighedBonusCents, other.weighedBonusCents);

		weighedBoxes = sum(weighedBoxes, other.weighedBoxes);
		weighedPallets = sum(weighedPallets, other.weighedPallets);
		scannedBoxes = sum(scannedBoxes, other.scannedBoxes);
		scannedPallets = sum(scannedPallets, other.scannedPallets);

		// Waste share of weighed (or scanned) weight plus waste, in percent, as in the reports.
		wastePercentageScale = percentage(totalWasteWeight, totalWeighedWeight);
		wastePercentageBarcode = percentage(totalWasteWeight, totalScannedWeight);
		// After a merge each weight percentage equals the matching waste percentage.
		weightPercentageScale = wastePercentageScale;
		weightPercentageBarcode = wastePercentageBarcode;

		timeOfFirstWeighedTransaction = earliest(timeOfFirstWeighedTransaction, other.timeOfFirstWeighedTransaction);
		timeOfFirstScannedTransaction = earliest(timeOfFirstScannedTransaction, other.timeOfFirstScannedTransaction);

		// This recurses: merging an hour calls add on that hour, which also merges that hour's own
		// per-hour maps.
		perHourWeighedTotals = merge(perHourWeighedTotals, other.perHourWeighedTotals);
		perHourScannedTotals = merge(perHourScannedTotals, other.perHourScannedTotals);
	}

	private static Integer sum(Integer a, Integer b)
	{
		return (a == null ? 0 : a) + (b == null ? 0 : b);
	}

	private static Double sum(Double a, Double b)
	{
		return (a == null ? 0.0 : a) + (b == null ? 0.0 : b);
	}

	/**
	 * Both arguments are already non-null sums here. Example: 3 kg waste and 36 kg packed gives 3
	 * / 39 × 100 ≈ 7.69. A zero total gives 0 instead of NaN.
	 */
	private static Double percentage(double waste, double packed)
	{
		double total = packed + waste;
		return total == 0 ? 0.0 : waste / total * 100.0;
	}

	/**
	 * The earlier of two times, ignoring null and LocalDateTime.MIN ("none"); MIN when neither is
	 * real but one of them is set.
	 */
	private static LocalDateTime earliest(LocalDateTime a, LocalDateTime b)
	{
		// Examples: (MIN, 08:00) gives 08:00, (null, MIN) gives MIN, and (null, null) gives null.
		boolean aReal = a != null && !a.equals(LocalDateTime.MIN);
		boolean bReal = b != null && !b.equals(LocalDateTime.MIN);
		if (aReal && bReal)
		{
			return a.isBefore(b) ? a : b;
		}
		if (aReal || bReal)
		{
			return aReal ? a : b;
		}
		return a != null ? a : b;
	}

	/**
	 * Changes into in place and returns it when it exists. A null into is replaced only when from
	 * has entries, so merging an empty result leaves it null.
	 */
	private static TreeMap<LocalDateTime, ResultsDTO> merge(TreeMap<LocalDateTime, ResultsDTO> into, Map<LocalDateTime, ResultsDTO> from)
	{
		if (from == null || from.isEmpty())
		{
			return into;
		}
		TreeMap<LocalDateTime, ResultsDTO> out = into == null ? new TreeMap<>() : into;
		// Copies into fresh entries so later merges never change the other result's hours.
		from.forEach((hour, value) -> out.computeIfAbsent(hour, h -> new ResultsDTO())
				.add(value));
		return out;
	}
}
