package za.co.uweassist.constants.actions;

/**
 * Web-socket groups that list screens subscribe to; the constant name is the group name.
 */
public enum UWEWebSocketGroups
{
	/**
	 * Renaming a constant changes the group name it stands for.
	 */
	FarmListWebUpdates,
	PackingShedListWebUpdates,
	GradersListWebUpdates,
	GradersSelectListWebUpdates,
	MonitorsListWebUpdates,
	PackInstructionsListWebUpdates,
	MaterialsListWebUpdates,
	ServersListWebUpdates,
	ScannersListWebUpdates,
	ScannerStatusListWebUpdates
}
