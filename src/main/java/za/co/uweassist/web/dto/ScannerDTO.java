package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A serial barcode scanner of a packing shed.
 */
@Getter
@Setter
public class ScannerDTO
{
	/**
	 * Port number as a primitive, so it is 0 when not set.
	 */
	private int comPort;
	private String comPortStatus;
	private String flow;
	/**
	 * UUID text.
	 */
	private String id;
}
