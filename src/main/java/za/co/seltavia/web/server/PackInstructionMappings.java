/*
 * Declares MapStruct conversions for pack instructions and hands barcode summaries and materials
 * to the two mappers listed in uses. The full and light forward mappings share a signature and are
 * told apart by @Named. The reverse mapping inherits the inverse of the full one, and an in-place
 * update writes a DTO onto an existing instance.
 */
package za.co.seltavia.web.server;

import java.util.Collection;
import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.IterableMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.web.dto.PackInstructionDTO;

@Mapper(uses = {BarcodeMappings.class, MaterialMappings.class})
public interface PackInstructionMappings
{
    PackInstructionMappings INSTANCE = Mappers.getMapper(PackInstructionMappings.class);

    @Named("full")
    @Mappings({
            @Mapping(target = "missingGraderInformation", source = "missingGraderInformation"),
    })
    PackInstructionDTO toPackInstructionDTO(PackInstruction packInstruction);

    // Leaves the three images, the summary, the daily summaries and the grader details unset on
    // the DTO.
    @Named("light")
    @Mappings({
            @Mapping(target = "image1", ignore = true),
            @Mapping(target = "image2", ignore = true),
            @Mapping(target = "image3", ignore = true),
            @Mapping(target = "summary", ignore = true),
            @Mapping(target = "dailySummaries", ignore = true),
            @Mapping(target = "missingGraderInformation", ignore = true),
    })
    PackInstructionDTO toPackInstructionDTOLight(PackInstruction packInstruction);

    // Missing-grader details are never written back from the DTO.
    @InheritInverseConfiguration(name = "toPackInstructionDTO")
    @Mappings({
            @Mapping(target = "missingGraderInformation", ignore = true),
    })
    PackInstruction toPackInstruction(PackInstructionDTO packInstruction);

    // Without the qualifier, MapStruct could not choose between the two forward methods and would
    // fail with an ambiguity error at generation time.
    @IterableMapping(qualifiedByName = "full")
    List<PackInstructionDTO> toPackInstructionsDTO(Collection<PackInstruction> packInstructions);

    // Ignored properties keep their existing values on the target, which is updated in place
    // rather than replaced.
    @Mappings({
            @Mapping(target = "packingMaterialsMap", ignore = true),
            @Mapping(target = "graderChecksums", ignore = true),
            @Mapping(target = "image1", ignore = true),
            @Mapping(target = "image2", ignore = true),
            @Mapping(target = "image3", ignore = true),
            @Mapping(target = "summary", ignore = true),
            @Mapping(target = "dailySummaries", ignore = true),
            @Mapping(target = "missingGraderInformation", ignore = true),
    })
    void updatePackInstruction(PackInstructionDTO dto, @MappingTarget PackInstruction target);
}
