package za.co.uweassist.client.staff;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A packer of the farm.
 */
@Getter
@Setter
public class PackingStaff
{
	private UUID id;
	/**
	 * The numeric staff number.
	 */
	private Integer staffId;
	/**
	 * The staff member's RFID tag in hex, as the graders read it.
	 */
	private String RFIDHex;
	/**
	 * The checksum each grader acknowledged for this staff member, by grader number.
	 */
	private Map<Integer, Integer> graderChecksums = new LinkedHashMap<>();
}
