package za.co.uweassist.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One dashboard chart definition: which report, station range and refresh interval, and how
 * legend, grid, waste, packed, bonus and target lines are shown.
 */
@Getter
@Setter
public class DashboardConfigDTO
{
	private UUID id;
	/**
	 * Boxed, so it is null when no order has been set.
	 */
	private Integer order;
	private String dashboardReportName;
	/**
	 * Enum constant name of the dashboard.
	 */
	private String dashboardName;
	/**
	 * DashboardTypes constant name, for example Scales or Barcode.
	 */
	private String type;
	/**
	 * Station range of the chart; both ends are boxed and may be null.
	 */
	private Integer startStation;
	private Integer endStation;
	/**
	 * Refresh interval of the chart; null when not set.
	 */
	private Integer interval;

	/**
	 * showLegend and showTitle are primitive and default to false. The other show flags are boxed
	 * and may be null.
	 */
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
	/**
	 * Moving-target colours come in pairs of a fill and its border.
	 */
	private String movingTargetLineColour;
	private String movingTargetUnderColour;
	private String movingTargetUnderColourBorder;
	private String movingTargetUnderPositiveRateColour;
	private String movingTargetUnderPositiveRateColourBorder;
	private String movingTargetBonusColour;
	private String movingTargetBonusColourBorder;
}
