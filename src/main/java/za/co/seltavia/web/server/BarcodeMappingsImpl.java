/*
 * Implements the barcode mapper; toward the DTO it copies the created and scanned counts, and a
 * null argument gives null in both directions.
 */
package za.co.seltavia.web.server;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.web.dto.BarcodeBatchSummaryDTO;

/**
 * Mappers.getMapper finds this class by the interface name plus Impl in the same package, so
 * renaming or moving it breaks INSTANCE.
 */
public class BarcodeMappingsImpl implements BarcodeMappings {


    @Override
    public BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary) {
        if ( summary == null ) {
            return null;
        }

        BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();

        barcodeBatchSummaryDTO.setBarcodesCreated( summary.getBarcodesCreated() );
        barcodeBatchSummaryDTO.setBarcodesScanned( summary.getBarcodesScanned() );

        return barcodeBatchSummaryDTO;
    }

    @Override
    public BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summary) {
        if ( summary == null ) {
            return null;
        }

        BarcodeBatchSummary barcodeBatchSummary = new BarcodeBatchSummary();

        return barcodeBatchSummary;
    }
}
