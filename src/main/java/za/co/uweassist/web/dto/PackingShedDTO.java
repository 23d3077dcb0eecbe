package za.co.uweassist.web.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing shed with its servers, scanners, monitors and dashboard/barcode configuration.
 */
@Getter
@Setter
public class PackingShedDTO
{
	/**
	 * UUID text.
	 */
	private String id;
	private String name;
	private DashboardConfigDTO dashboardConfig;
	private BarcodeConfigDTO barcodeConfig;
	/**
	 * Never null, so it can be sorted in place.
	 */
	private List<ServerDTO> servers = new ArrayList<>();
	/**
	 * Unlike servers, scanners and monitors may be null.
	 */
	private List<ScannerDTO> scanners;
	private List<MonitorDTO> monitors;

	/**
	 * Null becomes a fresh empty list; a given list is kept, not copied.
	 */
	public void setServers(List<ServerDTO> servers)
	{
		this.servers = servers == null ? new ArrayList<>() : servers;
	}
}
