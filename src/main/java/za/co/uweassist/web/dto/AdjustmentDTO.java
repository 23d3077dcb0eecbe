package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Position and scale offsets of one barcode layout element.
 */
@Getter
@Setter
public class AdjustmentDTO
{
	/**
	 * Unset fields stay 0.0; an unset scale is therefore 0, not 1.
	 */
	private double offsetX;
	private double offsetY;
	private double scale;
}
