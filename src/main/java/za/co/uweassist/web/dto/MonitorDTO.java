package za.co.uweassist.web.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard screen of a packing shed and the dashboards it cycles through.
 */
@Getter
@Setter
public class MonitorDTO
{
	/**
	 * UUID text.
	 */
	private String id;
	private String monitorName;
	private Integer monitorNumber;
	private double monitorXPosition;
	private double monitorStartXPosition;
	private double monitorXWidth;
	/**
	 * True when shown elsewhere; null means local.
	 */
	private Boolean remote;
	/**
	 * Dashboards in the order the screen cycles through them.
	 */
	private List<DashboardConfigDTO> slideshow;
}
