/*
 * Every count, weight, box, pallet, bonus and EKW figure is worked out again on each call by
 * reducing the two result maps, so a change to a map shows in the next read. Each instance getter
 * goes through scaleSum or barcodeSum, and both hand their map to the static sum; time picks one
 * stamp across the instructions. Subclasses also call sum, time and wastePercentage on their own
 * waste maps and first-transaction times.
 */
package za.co.uweassist.client.session.totals;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Scale and barcode results keyed by pack instruction id, shared by sessions, lines, stations and
 * timesheets. The totals are sums over these maps and are not stored.
 */
@Getter
@Setter
public abstract class ResultsTotals
{
	/**
	 * Both maps keep insertion order, so sums and time tie-breaks follow the order in which
	 * results were put. A setter may replace either map with null, which sum and time treat as
	 * empty.
	 */
	private Map<UUID, ScaleTotalsType> scaleResults = new LinkedHashMap<>();
	private Map<UUID, BarcodeTotalsType> barcodeResults = new LinkedHashMap<>();

	/**
	 * The computed getters are left out of JSON, so only the two maps are written.
	 */
	@JsonIgnore
	public int getTotalScannedCount()
	{
		// Counts are summed as doubles and then cast back to int; for example, counts 3 and 4 give
		// 7.0, which is returned as 7.
		return (int) barcodeSum(BarcodeTotalsType::getTotalScannedCount);
	}

	@JsonIgnore
	public int getTotalWeighedCount()
	{
		return (int) scaleSum(ScaleTotalsType::getTotalWeighedCount);
	}

	@JsonIgnore
	public double getTotalScannedWeight()
	{
		return barcodeSum(BarcodeTotalsType::getTotalScannedWeight);
	}

	@JsonIgnore
	public double getTotalWeighedWeight()
	{
		return scaleSum(ScaleTotalsType::getTotalWeighedWeight);
	}

	@JsonIgnore
	public double getScannedBonusCents()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBonusCents);
	}

	@JsonIgnore
	public double getScannedBonusEkw()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBonusEkw);
	}

	@JsonIgnore
	public double getScannedEkwCount()
	{
		return barcodeSum(BarcodeTotalsType::getScannedEkwCount);
	}

	@JsonIgnore
	public double getScannedEkwEquivalent()
	{
		return barcodeSum(BarcodeTotalsType::getScannedEkwEquivalent);
	}

	@JsonIgnore
	public double getWeighedBonusCents()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusCents);
	}

	@JsonIgnore
	public double getWeighedBonusEkw()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusEkw);
	}

	@JsonIgnore
	public double getWeighedEkwCount()
	{
		return scaleSum(ScaleTotalsType::getWeighedEkwCount);
	}

	@JsonIgnore
	public double getWeighedEkwEquivalent()
	{
		return scaleSum(ScaleTotalsType::getWeighedEkwEquivalent);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusCents()
	{
		// This gives the same sum as getScannedBonusCents; the BarcodeTotal and ScaleTotal getters
		// mirror the Scanned and Weighed ones.
		return barcodeSum(BarcodeTotalsType::getScannedBonusCents);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusEkw()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBonusEkw);
	}

	@JsonIgnore
	public double getBarcodeTotalBoxes()
	{
		return barcodeSum(BarcodeTotalsType::getScannedBoxes);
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
	public double getBarcodeTotalPallets()
	{
		return barcodeSum(BarcodeTotalsType::getScannedPallets);
	}

	@JsonIgnore
	public double getScaleTotalBonusCents()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusCents);
	}

	@JsonIgnore
	public double getScaleTotalBonusEkw()
	{
		return scaleSum(ScaleTotalsType::getWeighedBonusEkw);
	}

	@JsonIgnore
	public double getScaleTotalBoxes()
	{
		return scaleSum(ScaleTotalsType::getWeighedBoxes);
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
	public double getScaleTotalPallets()
	{
		return scaleSum(ScaleTotalsType::getWeighedPallets);
	}

	@JsonIgnore
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		// Passing false picks the latest stamp across instructions; the result is null when no
		// result has one.
		return time(getScaleResults(), ScaleTotalsType::getTimeOfLastWeighedTransaction, false);
	}

	/**
	 * The time of the last scan.
	 */
	@JsonIgnore
	public OffsetDateTime getTimeOfLastScannedTransaction()
	{
		return time(getBarcodeResults(), BarcodeTotalsType::getTimeOfLastWeighedTransaction, false);
	}

	protected double scaleSum(ToDoubleFunction<ScaleTotalsType> value)
	{
		return sum(scaleResults, value);
	}

	protected double barcodeSum(ToDoubleFunction<BarcodeTotalsType> value)
	{
		return sum(barcodeResults, value);
	}

	protected static <T> double sum(Map<?, T> results, ToDoubleFunction<T> value)
	{
		// A null map gives 0, null entries are skipped, and an empty map sums to 0.
		return results == null ? 0 : results.values()
		                                    .stream()
		                                    .filter(Objects::nonNull)
		                                    .mapToDouble(value)
		                                    .sum();
	}

	/**
	 * The earliest (first == true) or latest time the given accessor yields over the results.
	 */
	protected static <T> OffsetDateTime time(Map<?, T> results, Function<T, OffsetDateTime> value, boolean first)
	{
		if (results == null)
		{
			return null;
		}
		// Ordering by instant compares moments rather than local clock readings, so 10:00+02:00
		// comes before 09:00Z.
		Comparator<OffsetDateTime> order = Comparator.comparing(OffsetDateTime::toInstant);
		// When first is true the reduce keeps a on ties and yields the minimum; otherwise it keeps
		// b on ties and yields the maximum. For example, with first true over 08:00, 07:30 and
		// 09:00 it keeps 07:30.
		return results.values()
		              .stream()
		              .filter(Objects::nonNull)
		              .map(value)
		              .filter(Objects::nonNull)
		              .reduce((a, b) -> (order.compare(a, b) <= 0) == first ? a : b)
		              .orElse(null);
	}

	/**
	 * Waste as a percentage of packed plus waste weight; 0 when both are 0.
	 */
	protected static double wastePercentage(double wasteKg, double packedKg)
	{
		double total = wasteKg + packedKg;
		// Checking the total keeps 0/0 from giving NaN; for example, 5 kg of waste and 95 kg
		// packed give 5 / 100 * 100 = 5.0.
		return total == 0 ? 0 : wasteKg / total * 100.0;
	}
}
