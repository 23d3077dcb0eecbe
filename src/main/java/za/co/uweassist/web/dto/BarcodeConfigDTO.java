package za.co.uweassist.web.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Barcode label printing configuration of a packing shed.
 */
@Getter
@Setter
public class BarcodeConfigDTO
{
	private String engine;
	private String rulesVersion;
	private String layoutId;
	/**
	 * These two flags are boxed, so null (not set) stays distinct from false.
	 */
	private Boolean skipEmptyPlaceholders;
	private Boolean trimEmptyLines;
	private String printSaveDirectory;
	/**
	 * Keyed by layout element, in the shed's key order.
	 */
	private Map<String, AdjustmentDTO> adjustments;
}
