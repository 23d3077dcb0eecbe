package za.co.uweassist.client.packshed;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The barcode label printing settings of a packing shed. adjustments holds position and scale
 * corrections per key, in insertion order.
 */
@Getter
@Setter
public class BarcodeConfig
{
	private String engine;
	private String rulesVersion;
	private String layoutId;
	private Boolean skipEmptyPlaceholders;
	private Boolean trimEmptyLines;
	private String printSaveDirectory;
	/**
	 * Writing a repeated key replaces the earlier adjustment but keeps its original position.
	 */
	private Map<String, Adjustment> adjustments = new LinkedHashMap<>();

	/**
	 * An offset and scale correction for one label element.
	 */
	public static class Adjustment
	{
		public double offsetX;
		public double offsetY;
		/**
		 * A Double that may be null, unlike the offsets, which default to 0.
		 */
		public Double scale;
	}
}
