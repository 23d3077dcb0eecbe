package za.co.uweassist.client.dashboards;

/**
 * Which results a dashboard chart shows: weighed (scale) or scanned (barcode) totals.
 */
public enum DashboardTypes
{
	/**
	 * DashboardConfig holds these values in both dashboardName and type.
	 */
	Scales,
	Barcode
}
