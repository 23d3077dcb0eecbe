/*
 * Declares a MapStruct mapper pair between the client barcode batch summary and its web DTO.
 */
package za.co.seltavia.web.server;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.web.dto.BarcodeBatchSummaryDTO;

@Mapper
public interface BarcodeMappings
{
    /**
     * Resolved once through MapStruct's factory, which loads the Impl class by name.
     */
    BarcodeMappings INSTANCE = Mappers.getMapper(BarcodeMappings.class);

    BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary);
    BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summary);
}
