/*
 * The report of one pack instruction: its details, its overall results and one result per session
 * line.
 */
package za.co.uweassist.web.dto.reports;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Report of one pack instruction, broken down by session line.
 */
@Getter
@Setter
public class PackInstructionReportDTO
{
	private UUID id;
	private String name;
	private String description;
	private String fileNumber;
	private boolean deleted;
	private Integer unitsPerPallet;
	private Integer unitsPerBox;
	private Double centsBonusPerStaffMember;
	/**
	 * Results across all session lines.
	 */
	private ReportDTO results;
	/**
	 * One entry per session line.
	 */
	private List<SessionLineReportDTO> sessionLineResults;
}
