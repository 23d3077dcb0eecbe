package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.web.dto.DashboardConfigDTO;
import za.co.uweassist.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Drill-down report of one packing session: the Scale and Barcode halves and the flattened
 * season rows.
 */
@Getter
@Setter
public class SessionReportDTO
{
	/**
	 * The packing session id.
	 */
	private UUID id;
	private String sessionName;
	private LocalDateTime sessionPlanTime;
	private LocalDateTime sessionStartTime;
	private LocalDateTime sessionEndTime;
	private PackingSessionBonusStructureDTO config;
	private DashboardConfigDTO dashboardConfig;
	/**
	 * Always two entries: Scale first, then Barcode. Each is present even when the session holds
	 * no results map of that kind.
	 */
	private List<ScaleOrBarcodeDTO> scaleOrBarcode;
	/**
	 * One row per timesheet per pack instruction of each half, with row ids counted from "1".
	 */
	private List<FlattenedSeasonRowDTO> seasonRows;
}
