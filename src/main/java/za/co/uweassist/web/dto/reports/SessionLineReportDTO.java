package za.co.uweassist.web.dto.reports;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Report of one session line, broken down by station.
 */
@Getter
@Setter
public class SessionLineReportDTO
{
	private UUID id;
	private String lineName;
	/**
	 * One entry per station, in the line's station order, e.g. "01" then "02".
	 */
	private List<SessionStationReportDTO> stationResults;
	/**
	 * Sum of the station results.
	 */
	private ReportDTO lineResults;
}
