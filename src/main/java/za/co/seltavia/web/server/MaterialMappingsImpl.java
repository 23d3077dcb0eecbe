/*
 * Implements the material mapper: copies material and image fields into MaterialDTO, gathers
 * mapped materials into a sorted set, and rebuilds a material with a new image from a DTO. Each
 * image field is read through its own private helper. When the material has no image, a helper
 * returns null, or 0 and false for the primitive fields, so the forward mapping tolerates a
 * missing image. Wrapper values are written only when non-null. Ids cross as UUID text in both
 * directions, formatted with toString and parsed with UUID.fromString.
 */
package za.co.seltavia.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.materials.MaterialMissingGraderDetails;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.MaterialMissingGraderDetailsDTO;

public class MaterialMappingsImpl implements MaterialMappings {

    @Override
    public MaterialDTO toMaterialList(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        // The imageId comes from the image, not the material, so a material without an image
        // leaves it unset even when its own id is present.
        UUID id = materialImagesId( material );
        if ( id != null ) {
            materialDTO.setImageId( id.toString() );
        }
        // Integer fields are written only when non-null, so a missing image or value leaves the
        // DTO field as constructed.
        Integer checksum = materialImagesChecksum( material );
        if ( checksum != null ) {
            materialDTO.setChecksum( checksum );
        }
        Integer originalFileChecksum = materialImagesOriginalFileChecksum( material );
        if ( originalFileChecksum != null ) {
            materialDTO.setOriginalFileChecksum( originalFileChecksum );
        }
        Integer fileSize = materialImagesFileSize( material );
        if ( fileSize != null ) {
            materialDTO.setSize( fileSize );
        }
        Integer imageNumber = materialImagesImageNumber( material );
        if ( imageNumber != null ) {
            materialDTO.setFile( imageNumber );
        }
        // These four fields are always assigned: without an image the extension is null, the count
        // is 0 and deleted is false.
        materialDTO.setExtension( materialImagesExtension( material ) );
        // Both required and missingGraders take the image's missing-grader count.
        materialDTO.setRequired( materialImagesMissingGraders( material ) );
        materialDTO.setDeleted( materialImagesDeleted( material ) );
        materialDTO.setMissingGraders( materialImagesMissingGraders( material ) );
        // The image's detail list is converted into a new list; a missing image or list gives
        // null.
        List<MaterialMissingGraderDetails> missingGraderInformation = materialImagesMissingGraderInformation( material );
        materialDTO.setMissingGraderInformation( materialMissingGraderDetailsListToMaterialMissingGraderDetailsDTOList( missingGraderInformation ) );

        // Name and category id are copied here directly; the category UUID becomes text only when
        // present.
        materialDTO.setName(material.getName());
        if (material.getMaterialCategoryId() != null) {
            materialDTO.setMaterialCategoryId(material.getMaterialCategoryId().toString());
        }

        return materialDTO;
    }

    @Override
    public TreeSet<MaterialDTO> toMaterialList(Collection<Material<?>> materials) {
        if ( materials == null ) {
            return null;
        }

        TreeSet<MaterialDTO> treeSet = new TreeSet<MaterialDTO>();
        for ( Material<?> material : materials ) {
            treeSet.add( toMaterialList( material ) );
        }

        return treeSet;
    }

    @Override
    public Material toMaterial(MaterialDTO material) {
        if ( material == null ) {
            return null;
        }

        Material material1 = new Material();

        material1.setImages( materialDTOToMaterialImage( material ) );
        if ( material.getId() != null ) {
            material1.setImageId( UUID.fromString( material.getId() ) );
        }
        if ( material.getId() != null ) {
            material1.setId( UUID.fromString( material.getId() ) );
        }
        material1.setName(material.getName());
        if (material.getMaterialCategoryId() != null) {
            material1.setMaterialCategoryId(UUID.fromString(material.getMaterialCategoryId()));
        }
        return material1;
    }

    /**
     * Each image helper below checks for a missing image first, so the forward mapping never
     * dereferences null.
     */
    private UUID materialImagesId(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        UUID id = images.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    private Integer materialImagesChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        Integer checksum = images.getChecksum();
        if ( checksum == null ) {
            return null;
        }
        return checksum;
    }

    private Integer materialImagesOriginalFileChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        Integer originalFileChecksum = images.getOriginalFileChecksum();
        if ( originalFileChecksum == null ) {
            return null;
        }
        return originalFileChecksum;
    }

    private Integer materialImagesFileSize(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        Integer fileSize = images.getFileSize();
        if ( fileSize == null ) {
            return null;
        }
        return fileSize;
    }

    private Integer materialImagesImageNumber(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        Integer imageNumber = images.getImageNumber();
        if ( imageNumber == null ) {
            return null;
        }
        return imageNumber;
    }

    private String materialImagesExtension(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        String extension = images.getExtension();
        if ( extension == null ) {
            return null;
        }
        return extension;
    }

    /**
     * An int cannot be null, so a missing image reads as 0 missing graders.
     */
    private int materialImagesMissingGraders(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return 0;
        }
        return images.getMissingGraders();
    }

    /**
     * A missing image reads as not deleted.
     */
    private boolean materialImagesDeleted(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return false;
        }
        return images.isDeleted();
    }

    /**
     * Returns the image's own list; the caller does the conversion into DTOs.
     */
    private List<MaterialMissingGraderDetails> materialImagesMissingGraderInformation(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if ( images == null ) {
            return null;
        }
        List<MaterialMissingGraderDetails> missingGraderInformation = images.getMissingGraderInformation();
        if ( missingGraderInformation == null ) {
            return null;
        }
        return missingGraderInformation;
    }

    /**
     * Copies the seven detail fields one to one.
     */
    protected MaterialMissingGraderDetailsDTO materialMissingGraderDetailsToMaterialMissingGraderDetailsDTO(MaterialMissingGraderDetails materialMissingGraderDetails) {
        if ( materialMissingGraderDetails == null ) {
            return null;
        }

        MaterialMissingGraderDetailsDTO materialMissingGraderDetailsDTO = new MaterialMissingGraderDetailsDTO();

        materialMissingGraderDetailsDTO.setStationNumber( materialMissingGraderDetails.getStationNumber() );
        materialMissingGraderDetailsDTO.setGraderId( materialMissingGraderDetails.getGraderId() );
        materialMissingGraderDetailsDTO.setGraderNumber( materialMissingGraderDetails.getGraderNumber() );
        materialMissingGraderDetailsDTO.setLineId( materialMissingGraderDetails.getLineId() );
        materialMissingGraderDetailsDTO.setLineName( materialMissingGraderDetails.getLineName() );
        materialMissingGraderDetailsDTO.setStatus( materialMissingGraderDetails.getStatus() );
        materialMissingGraderDetailsDTO.setNote( materialMissingGraderDetails.getNote() );

        return materialMissingGraderDetailsDTO;
    }

    /**
     * Keeps input order and size; null entries stay null in the new list.
     */
    protected List<MaterialMissingGraderDetailsDTO> materialMissingGraderDetailsListToMaterialMissingGraderDetailsDTOList(List<MaterialMissingGraderDetails> list) {
        if ( list == null ) {
            return null;
        }

        List<MaterialMissingGraderDetailsDTO> list1 = new ArrayList<MaterialMissingGraderDetailsDTO>( list.size() );
        for ( MaterialMissingGraderDetails materialMissingGraderDetails : list ) {
            list1.add( materialMissingGraderDetailsToMaterialMissingGraderDetailsDTO( materialMissingGraderDetails ) );
        }

        return list1;
    }

    /**
     * Builds the image side of toMaterial from the flat DTO fields, parsing the id text only when
     * present.
     */
    protected MaterialImage materialDTOToMaterialImage(MaterialDTO materialDTO) {
        if ( materialDTO == null ) {
            return null;
        }

        MaterialImage materialImage = new MaterialImage();

        if ( materialDTO.getId() != null ) {
            materialImage.setId( UUID.fromString( materialDTO.getId() ) );
        }
        materialImage.setImageNumber( materialDTO.getFile() );
        materialImage.setFileSize( materialDTO.getSize() );
        materialImage.setExtension( materialDTO.getExtension() );
        materialImage.setChecksum( materialDTO.getChecksum() );
        materialImage.setDeleted( materialDTO.isDeleted() );

        return materialImage;
    }
}
