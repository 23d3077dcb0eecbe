package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to the barcode service to create (and optionally print) barcodes for a pack instruction.
 */
@Getter
@Setter
public class BarcodeCreateDTO
{
	/**
	 * How many barcodes to create; printBarcodes decides whether they are also printed.
	 */
	private int barcodeCount;
	private PackInstructionDTO packInstructionDataType;
	private boolean printBarcodes;
}
