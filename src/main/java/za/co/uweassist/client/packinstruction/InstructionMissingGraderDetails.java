package za.co.uweassist.client.packinstruction;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/**
 * A grader (with its station and line) that does not hold the current version of a pack
 * instruction.
 */
@Getter
@Setter
public class InstructionMissingGraderDetails
{
	/**
	 * getMissingGraderInformation sets status to "Missing" or "Checksum mismatch" and leaves
	 * lineId and lineName null.
	 */
	private Integer stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
