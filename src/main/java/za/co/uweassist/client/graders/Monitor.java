package za.co.uweassist.client.graders;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.dashboards.DashboardConfig;

import java.util.TreeSet;
import java.util.UUID;

/**
 * A dashboard screen of a packing shed, cycling through the slideshow's configs in order. A remote
 * monitor is shown elsewhere and is not started locally.
 */
@Getter
@Setter
public class Monitor
{
	private UUID id;
	private String monitorName;
	private Integer monitorNumber;
	private Double monitorXPosition;
	private Double monitorXWidth;
	/**
	 * Horizontal position the dashboard window is opened at.
	 */
	private Double monitorStartXPosition;
	/**
	 * A Boolean, so it can be null as well as true or false.
	 */
	private Boolean remote;
	/**
	 * Sorted by DashboardConfig order; configs that compare equal collapse into one slide.
	 */
	private TreeSet<DashboardConfig> slideshow = new TreeSet<>();
}
