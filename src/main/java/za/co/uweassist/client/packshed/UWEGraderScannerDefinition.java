package za.co.uweassist.client.packshed;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/**
 * A serial barcode scanner attached to the packing shed on a COM port. comPortStatus and status
 * hold ComPortStatus names copied from the port's connection; flow is the optional flow-control
 * text sent when the port is registered.
 */
@Getter
@Setter
public class UWEGraderScannerDefinition
{
	private UUID id;
	/**
	 * Boxed, so this may be null. No uniqueness across the shed's scanners is enforced here.
	 */
	private Integer comPort;
	private String comPortStatus;
	private String status;
	private String flow;
}
