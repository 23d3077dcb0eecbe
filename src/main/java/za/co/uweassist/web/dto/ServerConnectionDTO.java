package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Serial port settings of a server; the settings are the plain numbers (for example baud rate
 * 9600, 8 data bits).
 */
@Getter
@Setter
public class ServerConnectionDTO
{
	/**
	 * UUID text.
	 */
	private String id;
	private Integer baudRate;
	/**
	 * bufferSize and comPort are primitive and 0 when unset; the other serial settings are boxed
	 * and may be null.
	 */
	private int bufferSize;
	private Integer dataBits;
	private Integer stopBits;
	private Integer parity;
	private int comPort;
	/**
	 * ComPortStatus constant name.
	 */
	private String comPortStatus;
}
