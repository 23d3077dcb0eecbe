package za.co.uweassist.web.dto.session;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Stored summary of a packing session of a shed. Natural order: newest planning date first,
 * sessions without one last, then by session id.
 */
@Getter
@Setter
public class PackingSessionMetaDataDTO implements Comparable<PackingSessionMetaDataDTO>
{
	/**
	 * Planning dates sort descending, e.g. 5 March before 4 March, and a null date sorts after all
	 * others. Ties fall back to ascending id with null ids last. compareTo gives 0 when both date
	 * and id match, so a TreeSet keeps only one of two such objects.
	 */
	private static final Comparator<PackingSessionMetaDataDTO> ORDER = Comparator
			.comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
					Comparator.nullsLast(Comparator.<OffsetDateTime>reverseOrder()))
			.thenComparing(PackingSessionMetaDataDTO::getPackingSessionId,
					Comparator.nullsLast(Comparator.naturalOrder()));

	private UUID packingSessionId;
	private OffsetDateTime packingSessionPlanningDate;
	private OffsetDateTime packingSessionStartDate;
	private OffsetDateTime packingSessionEndDate;
	private Integer packingSessionSeason;
	/**
	 * Whether this is the shed's system (current) session.
	 */
	private boolean system;
	/**
	 * PackingSessionStatus text.
	 */
	private String status;

	@Override
	public int compareTo(PackingSessionMetaDataDTO o)
	{
		return ORDER.compare(this, o);
	}
}
