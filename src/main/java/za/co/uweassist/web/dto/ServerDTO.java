package za.co.uweassist.web.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader bus controller (server) with its connection, timing and graders.
 */
@Getter
@Setter
public class ServerDTO
{
	/**
	 * Enum constant name; not read back.
	 */
	private String status;
	private ServerPropertiesDTO properties;
	private ServerConnectionDTO connection;
	private List<GraderDTO> graders;
	/**
	 * The station and grader ranges and counts are primitive ints and read as 0 when unset.
	 */
	private int firstStation;
	private int lastStation;
	/**
	 * UUID text.
	 */
	private String id;
	private int serverNumber;
	private int firstGrader;
	private int lastGrader;
	private int graderCount;
	private int graderActiveCount;
	private boolean enabled;
	private boolean hasGradersInCurrentSession;
}
