package za.co.uweassist.client.staff;

import lombok.Getter;
import lombok.Setter;

/**
 * A packer of the farm.
 */
@Getter
@Setter
public class PackingStaff
{
	/**
	 * The numeric staff number.
	 */
	private Integer staffId;
	/**
	 * The staff member's RFID tag in hex, as the graders read it.
	 */
	private String RFIDHex;
}
