/*
 * Declares MapStruct conversions between client materials and material DTOs, lifting image fields
 * onto the flat DTO and nesting them again on the way back. The collection form feeds each element
 * through the single mapping, and a default method wraps a grader id in a missing-grader DTO.
 */
package za.co.seltavia.web.server;

import java.util.Collection;
import java.util.TreeSet;
import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.materials.Material;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.MaterialMissingGraderDetailsDTO;

@Mapper
public interface MaterialMappings {
    /**
     * Shared instance loaded through MapStruct's factory by the Impl naming convention.
     */
    MaterialMappings INSTANCE = Mappers.getMapper(MaterialMappings.class);

    @Mappings({
            // Both required and missingGraders read images.missingGraders, so the DTO carries the
            // same count twice.
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "imageId", source = "images.id"),
            @Mapping(target = "checksum", source = "images.checksum"),
            @Mapping(target = "originalFileChecksum", source = "images.originalFileChecksum"),
            @Mapping(target = "size", source = "images.fileSize"),
            @Mapping(target = "file", source = "images.imageNumber"),
            @Mapping(target = "extension", source = "images.extension"),
            @Mapping(target = "required", source = "images.missingGraders"),
            @Mapping(target = "deleted", source = "images.deleted"),
            @Mapping(target = "missingGraders", source = "images.missingGraders"),
            @Mapping(target = "missingGraderInformation", source = "images.missingGraderInformation"),
            @Mapping(target = ".", source = "images")
    })
    MaterialDTO toMaterialList(Material<?> material);

    /**
     * Results go into a TreeSet, so MaterialDTO must be comparable, and DTOs that compare equal
     * are kept only once.
     */
    TreeSet<MaterialDTO> toMaterialList(Collection<Material<?>> materials);

    @Mappings({
            // A single DTO id feeds both the image's id and the material's imageId.
            @Mapping(target = "images.id", source = "id"),
            @Mapping(target = "imageId", source = "id"),

            @Mapping(target = "images.imageNumber", source = "file"),
            @Mapping(target = "images.fileSize", source = "size"),
            @Mapping(target = "images.extension", source = "extension"),
            @Mapping(target = "images.checksum", source = "checksum"),
            @Mapping(target = "images.deleted", source = "deleted")
    })
    Material toMaterial(MaterialDTO material);

    /**
     * A null grader id maps to null rather than to an empty DTO.
     */
    default MaterialMissingGraderDetailsDTO toMaterialMissingGraderDetailsDTO(UUID graderId) {
        if ( graderId == null ) {
            return null;
        }
        MaterialMissingGraderDetailsDTO dto = new MaterialMissingGraderDetailsDTO();
        dto.setGraderId( graderId );
        return dto;
    }
}
