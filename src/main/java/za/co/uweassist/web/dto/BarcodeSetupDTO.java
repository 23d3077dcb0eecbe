package za.co.uweassist.web.dto;

/**
 * The barcode setup of a packing shed as sent to the barcode service; same shape as the shed's
 * barcode configuration.
 */
public class BarcodeSetupDTO extends BarcodeConfigDTO
{
}
