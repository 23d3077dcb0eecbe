package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Report of one timesheet (a staff member's stint at a station).
 */
@Getter
@Setter
public class SessionStationStaffTimesheetReportDTO
{
	/**
	 * The timesheet id; the season rows carry the same id as their timesheetId.
	 */
	private UUID id;
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	private ReportDTO results;
}
