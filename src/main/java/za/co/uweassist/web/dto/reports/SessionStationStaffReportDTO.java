package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Report of one staff member at a station: the sum of their timesheets and each timesheet.
 */
@Getter
@Setter
public class SessionStationStaffReportDTO
{
	/**
	 * A name-based UUID of "station|staff number", or "station|trimmed lower-case name" when
	 * unnumbered, so rebuilding the report gives the same id.
	 */
	private UUID id;
	/**
	 * Kept untrimmed as on the timesheet, e.g. " Cy".
	 */
	private String staffName;
	/**
	 * "N/A" when unknown; -10111 marks unallocated work.
	 */
	private String staffNumber;
	/**
	 * Sum of all the staff member's timesheets.
	 */
	private ReportDTO timesheets;
	private List<SessionStationStaffTimesheetReportDTO> timesheetEntries;
	private LocalDateTime lastWeighedLogTime;
	private LocalDateTime lastScannedLogTime;
}
