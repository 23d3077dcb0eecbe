package za.co.uweassist.client.dashboards;

import lombok.Getter;
import lombok.Setter;

import java.util.Comparator;
import java.util.UUID;

/**
 * One dashboard chart: the report it shows, the station range, the refresh interval and how
 * legend, grid, waste and targets are drawn. Configs order by order, then id (a monitor's
 * slideshow is a sorted set of them).
 */
@Getter
@Setter
public class DashboardConfig implements Comparable<DashboardConfig>
{
	/**
	 * A null order or id sorts after any value. Two configs with equal order and id, including
	 * both null, compare as 0, so a slideshow TreeSet keeps only the first of them.
	 */
	private static final Comparator<DashboardConfig> ORDER = Comparator
			.comparing(DashboardConfig::getOrder, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(DashboardConfig::getId, Comparator.nullsLast(Comparator.naturalOrder()));

	private UUID id;
	private Integer order;
	private String dashboardReportName;
	private DashboardTypes dashboardName;
	private DashboardTypes type;
	private Integer startStation;
	private Integer endStation;
	/**
	 * Refresh interval.
	 */
	private Integer interval;
	private boolean showLegend;
	private boolean showTitle;
	private Boolean showGridLines;
	private String gridBackColour;
	private String gridLineColour;
	private Boolean showWaste;
	private String wasteColour;
	private String wasteBorderColour;
	private String wasteTextColour;
	private Boolean showAverageWasteLine;
	private String wasteAverageLineColour;
	private String packedColour;
	private String packedBorderColour;
	private String packedTextColour;
	private String bonusColour;
	private String bonusBorderColour;
	private String bonusTextColour;
	private Boolean showTargetLine;
	private String targetLineColour;
	private String targetLineBorderColour;
	private String movingTargetLineColour;
	private String movingTargetUnderColour;
	private String movingTargetUnderColourBorder;
	private String movingTargetUnderPositiveRateColour;
	private String movingTargetUnderPositiveRateColourBorder;
	private String movingTargetBonusColour;
	private String movingTargetBonusColourBorder;

	/**
	 * Only this ordering is defined; equals is not overridden, so a TreeSet and a HashSet can
	 * disagree about which configs are duplicates.
	 */
	@Override
	public int compareTo(DashboardConfig o)
	{
		return ORDER.compare(this, o);
	}
}
