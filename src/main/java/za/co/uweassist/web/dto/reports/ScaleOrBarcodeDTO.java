package za.co.uweassist.web.dto.reports;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * The Scale or Barcode half of a session report: session totals and per pack instruction
 * results.
 */
@Getter
@Setter
public class ScaleOrBarcodeDTO
{
	/**
	 * "Scale" or "Barcode".
	 */
	private String id;
	/**
	 * The JSON name of the session figures. getSessionReport returns this same object, so a change
	 * made through either shows in both.
	 */
	private ReportDTO sessionResults;
	/**
	 * Listed pack instructions come first, even without results, then the other ids found in the
	 * results.
	 */
	private List<PackInstructionReportDTO> perInstructionResults;

	/**
	 * The session-level report of this half; another name for sessionResults, not in the JSON.
	 */
	@JsonIgnore
	public ReportDTO getSessionReport()
	{
		return sessionResults;
	}
}
