package za.co.uweassist.web.dto.session;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing session with its totals, bonus structure and lines.
 */
@Getter
@Setter
public class PackingSessionDTO
{
	private ResultsDTO results;
	private PackingSessionBonusStructureDTO bonusStructure;
	private UUID id;
	private String name;
	private OffsetDateTime planningDate;
	private OffsetDateTime startDate;
	private OffsetDateTime endDate;
	/**
	 * Enum constant name.
	 */
	private String status;
	/**
	 * Never null, so it can be filtered and sorted in place.
	 */
	private List<PackingSessionLineDTO> lines = new ArrayList<>();

	/**
	 * Null becomes a new empty list, keeping lines non-null. A given list is stored as is, not
	 * copied, so later changes to it show here.
	 */
	public void setLines(List<PackingSessionLineDTO> lines)
	{
		this.lines = lines == null ? new ArrayList<>() : lines;
	}
}
