package za.co.uweassist.web.dto.reports;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The report figures of one hour.
 */
@Getter
@Setter
public class TimeReportDTO
{
	/**
	 * Start of the hour.
	 */
	private LocalDateTime date;
	/**
	 * Figures of that hour only; for a session they are summed across its pack instructions.
	 */
	private ReportDTO timeResult;
}
