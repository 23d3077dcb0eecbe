package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Report of one station, broken down by staff member.
 */
@Getter
@Setter
public class SessionStationReportDTO
{
	private UUID id;
	/**
	 * The formatted station number.
	 */
	private String stationName;
	private ReportDTO stationResults;
	private LocalDateTime lastWeighedLogTime;
	private LocalDateTime lastScannedLogTime;
	/**
	 * Grouped by staff number, or by trimmed lower-case name when there is none. Timesheets of
	 * other sessions are left out.
	 */
	private List<SessionStationStaffReportDTO> sessionStaffResults;
}
