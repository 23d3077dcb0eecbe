/*
 * Converts pack instructions between the client model and the web DTO, in both directions, and can
 * also copy a DTO's values onto an existing model object. The full and light DTO mappings copy the
 * same scalar fields. Only the full mapping also converts the missing-grader list, the three image
 * fields and the barcode summaries. Images go through MaterialMappings and summaries through
 * BarcodeMappings, so nested conversion rules live there. The protected helpers at the end do the
 * element-by-element conversion of lists and date-keyed maps for the public methods.
 */
package za.co.seltavia.web.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.packinstruction.InstructionMissingGraderDetails;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.web.dto.BarcodeBatchSummaryDTO;
import za.co.uweassist.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;

/**
 * Holds no per-call state: both mapper fields are set once at construction and only read
 * afterwards, so one instance can serve repeated calls.
 */
public class PackInstructionMappingsImpl implements PackInstructionMappings {

    /**
     * The MapStruct factory looks up the BarcodeMappings implementation by its interface. It is
     * used for the single summary and for every value in the daily summary maps.
     */
    private final BarcodeMappings barcodeMappings = Mappers.getMapper( BarcodeMappings.class );
    /**
     * Taken from the interface's static INSTANCE, so image conversion shares that one mapper
     * object rather than creating its own.
     */
    private final MaterialMappings materialMappings = MaterialMappings.INSTANCE;

    /**
     * Builds a new DTO with every field the DTO carries, including nested structures. A null
     * instruction gives null rather than an empty DTO. toPackInstructionsDTO calls this for each
     * element, so changes here change list output too.
     */
    @Override
    public PackInstructionDTO toPackInstructionDTO(PackInstruction packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();

        // The helper returns null for a null list, so the DTO then holds null rather than an empty
        // list.
        packInstructionDTO.setMissingGraderInformation( instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList( packInstruction.getMissingGraderInformation() ) );
        packInstructionDTO.setId( packInstruction.getId() );
        packInstructionDTO.setName( packInstruction.getName() );
        // The model's file number is turned into text, so 42 becomes "42". When it is null the DTO
        // setter is not called, and the DTO keeps whatever its constructor left there.
        if ( packInstruction.getFileNumber() != null ) {
            packInstructionDTO.setFileNumber( String.valueOf( packInstruction.getFileNumber() ) );
        }
        packInstructionDTO.setDeleted( packInstruction.isDeleted() );
        packInstructionDTO.setChecksum( packInstruction.getChecksum() );
        packInstructionDTO.setDescription( packInstruction.getDescription() );
        packInstructionDTO.setBerryWeight( packInstruction.getBerryWeight() );
        packInstructionDTO.setBerrySizeLow( packInstruction.getBerrySizeLow() );
        packInstructionDTO.setBerrySizeHigh( packInstruction.getBerrySizeHigh() );
        packInstructionDTO.setLowLimit( packInstruction.getLowLimit() );
        packInstructionDTO.setHighLimit( packInstruction.getHighLimit() );
        packInstructionDTO.setUnitWeight( packInstruction.getUnitWeight() );
        packInstructionDTO.setUnitsPerPallet( packInstruction.getUnitsPerPallet() );
        packInstructionDTO.setUnitsPerBox( packInstruction.getUnitsPerBox() );
        packInstructionDTO.setCentsBonusPerStaffMember( packInstruction.getCentsBonusPerStaffMember() );
        packInstructionDTO.setTokenRating( packInstruction.getTokenRating() );
        packInstructionDTO.setTokenEkwRate( packInstruction.getTokenEkwRate() );
        packInstructionDTO.setTareLowLimit( packInstruction.getTareLowLimit() );
        packInstructionDTO.setTareHighLimit( packInstruction.getTareHighLimit() );
        packInstructionDTO.setLockoutLowLimit( packInstruction.getLockoutLowLimit() );
        packInstructionDTO.setLockoutDelay( packInstruction.getLockoutDelay() );
        packInstructionDTO.setMissingGraders( packInstruction.getMissingGraders() );
        // Each model image is converted through toMaterialList, while toPackInstruction uses
        // toMaterial for the reverse direction. The two image shapes are therefore defined by
        // MaterialMappings, not here.
        packInstructionDTO.setImage1( materialMappings.toMaterialList( packInstruction.getImage1() ) );
        packInstructionDTO.setImage2( materialMappings.toMaterialList( packInstruction.getImage2() ) );
        packInstructionDTO.setImage3( materialMappings.toMaterialList( packInstruction.getImage3() ) );
        // The overall summary and the per-day map both go through barcodeMappings, so one barcode
        // DTO shape is used for both.
        packInstructionDTO.setSummary( barcodeMappings.toBarcodeBatchSummaryDTO( packInstruction.getSummary() ) );
        packInstructionDTO.setDailySummaries( localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap( packInstruction.getDailySummaries() ) );
        packInstructionDTO.setBoxCountWarning( packInstruction.getBoxCountWarning() );
        packInstructionDTO.setBoxCountReached( packInstruction.getBoxCountReached() );
        packInstructionDTO.setPalletCountWarning( packInstruction.getPalletCountWarning() );
        packInstructionDTO.setPalletCountReached( packInstruction.getPalletCountReached() );
        packInstructionDTO.setTotalPrinted( packInstruction.getTotalPrinted() );
        packInstructionDTO.setTotalScanned( packInstruction.getTotalScanned() );

        return packInstructionDTO;
    }

    /**
     * Builds a reduced DTO with the same scalar fields and counters as toPackInstructionDTO. It
     * leaves out missing-grader information, images, the summary and daily summaries, so those
     * stay at the DTO's defaults. Use it where the nested data is not needed.
     */
    @Override
    public PackInstructionDTO toPackInstructionDTOLight(PackInstruction packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();

        packInstructionDTO.setId( packInstruction.getId() );
        packInstructionDTO.setName( packInstruction.getName() );
        // Same null-skipping text conversion of the file number as in the full mapping.
        if ( packInstruction.getFileNumber() != null ) {
            packInstructionDTO.setFileNumber( String.valueOf( packInstruction.getFileNumber() ) );
        }
        packInstructionDTO.setDeleted( packInstruction.isDeleted() );
        packInstructionDTO.setChecksum( packInstruction.getChecksum() );
        packInstructionDTO.setDescription( packInstruction.getDescription() );
        packInstructionDTO.setBerryWeight( packInstruction.getBerryWeight() );
        packInstructionDTO.setBerrySizeLow( packInstruction.getBerrySizeLow() );
        packInstructionDTO.setBerrySizeHigh( packInstruction.getBerrySizeHigh() );
        packInstructionDTO.setLowLimit( packInstruction.getLowLimit() );
        packInstructionDTO.setHighLimit( packInstruction.getHighLimit() );
        packInstructionDTO.setUnitWeight( packInstruction.getUnitWeight() );
        packInstructionDTO.setUnitsPerPallet( packInstruction.getUnitsPerPallet() );
        packInstructionDTO.setUnitsPerBox( packInstruction.getUnitsPerBox() );
        packInstructionDTO.setCentsBonusPerStaffMember( packInstruction.getCentsBonusPerStaffMember() );
        packInstructionDTO.setTokenRating( packInstruction.getTokenRating() );
        packInstructionDTO.setTokenEkwRate( packInstruction.getTokenEkwRate() );
        packInstructionDTO.setTareLowLimit( packInstruction.getTareLowLimit() );
        packInstructionDTO.setTareHighLimit( packInstruction.getTareHighLimit() );
        packInstructionDTO.setLockoutLowLimit( packInstruction.getLockoutLowLimit() );
        packInstructionDTO.setLockoutDelay( packInstruction.getLockoutDelay() );
        packInstructionDTO.setMissingGraders( packInstruction.getMissingGraders() );
        packInstructionDTO.setBoxCountWarning( packInstruction.getBoxCountWarning() );
        packInstructionDTO.setBoxCountReached( packInstruction.getBoxCountReached() );
        packInstructionDTO.setPalletCountWarning( packInstruction.getPalletCountWarning() );
        packInstructionDTO.setPalletCountReached( packInstruction.getPalletCountReached() );
        packInstructionDTO.setTotalPrinted( packInstruction.getTotalPrinted() );
        packInstructionDTO.setTotalScanned( packInstruction.getTotalScanned() );

        return packInstructionDTO;
    }

    /**
     * Builds a new model object from a DTO. Here the parameter is the DTO and the local
     * packInstruction1 is the result. For fields guarded by a null check, a null DTO value leaves
     * the model's constructor default in place. Description, id, name, checksum and the four box
     * and pallet count fields are always assigned, even when null. Missing-grader information,
     * totalPrinted and totalScanned are not read, so the result keeps its defaults for them.
     */
    @Override
    public PackInstruction toPackInstruction(PackInstructionDTO packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        PackInstruction packInstruction1 = new PackInstruction();

        // Images are converted before the scalar fields. Order does not matter because each setter
        // touches a different field.
        packInstruction1.setImage1( materialMappings.toMaterial( packInstruction.getImage1() ) );
        packInstruction1.setImage2( materialMappings.toMaterial( packInstruction.getImage2() ) );
        packInstruction1.setImage3( materialMappings.toMaterial( packInstruction.getImage3() ) );
        packInstruction1.setDescription( packInstruction.getDescription() );
        packInstruction1.setId( packInstruction.getId() );
        packInstruction1.setName( packInstruction.getName() );
        // This null guard is repeated for each boxed numeric field. It keeps the model's default
        // instead of passing null, which matters if the model setter takes a primitive.
        if ( packInstruction.getBerryWeight() != null ) {
            packInstruction1.setBerryWeight( packInstruction.getBerryWeight() );
        }
        if ( packInstruction.getBerrySizeLow() != null ) {
            packInstruction1.setBerrySizeLow( packInstruction.getBerrySizeLow() );
        }
        if ( packInstruction.getBerrySizeHigh() != null ) {
            packInstruction1.setBerrySizeHigh( packInstruction.getBerrySizeHigh() );
        }
        if ( packInstruction.getLowLimit() != null ) {
            packInstruction1.setLowLimit( packInstruction.getLowLimit() );
        }
        if ( packInstruction.getHighLimit() != null ) {
            packInstruction1.setHighLimit( packInstruction.getHighLimit() );
        }
        if ( packInstruction.getFileNumber() != null ) {
            // Integer.parseInt needs plain decimal digits with an optional sign. "42" gives 42,
            // but "", " 42" or "4.2" throw NumberFormatException, which is not caught here.
            packInstruction1.setFileNumber( Integer.parseInt( packInstruction.getFileNumber() ) );
        }
        if ( packInstruction.getUnitWeight() != null ) {
            packInstruction1.setUnitWeight( packInstruction.getUnitWeight() );
        }
        if ( packInstruction.getUnitsPerPallet() != null ) {
            packInstruction1.setUnitsPerPallet( packInstruction.getUnitsPerPallet() );
        }
        if ( packInstruction.getUnitsPerBox() != null ) {
            packInstruction1.setUnitsPerBox( packInstruction.getUnitsPerBox() );
        }
        if ( packInstruction.getCentsBonusPerStaffMember() != null ) {
            packInstruction1.setCentsBonusPerStaffMember( packInstruction.getCentsBonusPerStaffMember() );
        }
        if ( packInstruction.getTokenRating() != null ) {
            packInstruction1.setTokenRating( packInstruction.getTokenRating() );
        }
        if ( packInstruction.getTokenEkwRate() != null ) {
            packInstruction1.setTokenEkwRate( packInstruction.getTokenEkwRate() );
        }
        if ( packInstruction.getTareLowLimit() != null ) {
            packInstruction1.setTareLowLimit( packInstruction.getTareLowLimit() );
        }
        if ( packInstruction.getTareHighLimit() != null ) {
            packInstruction1.setTareHighLimit( packInstruction.getTareHighLimit() );
        }
        if ( packInstruction.getLockoutLowLimit() != null ) {
            packInstruction1.setLockoutLowLimit( packInstruction.getLockoutLowLimit() );
        }
        if ( packInstruction.getLockoutDelay() != null ) {
            packInstruction1.setLockoutDelay( packInstruction.getLockoutDelay() );
        }
        packInstruction1.setChecksum( packInstruction.getChecksum() );
        // The DTO's deleted flag is boxed and may be null. In that case the model keeps its
        // default deleted state.
        if ( packInstruction.getDeleted() != null ) {
            packInstruction1.setDeleted( packInstruction.getDeleted() );
        }
        if ( packInstruction.getMissingGraders() != null ) {
            packInstruction1.setMissingGraders( packInstruction.getMissingGraders() );
        }
        packInstruction1.setSummary( barcodeMappings.toBarcodeBatchSummary( packInstruction.getSummary() ) );
        // Daily summaries are rebuilt as a TreeMap, so the model's map is ordered by date no
        // matter what order the DTO map had.
        packInstruction1.setDailySummaries( localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap( packInstruction.getDailySummaries() ) );
        packInstruction1.setBoxCountWarning( packInstruction.getBoxCountWarning() );
        packInstruction1.setBoxCountReached( packInstruction.getBoxCountReached() );
        packInstruction1.setPalletCountWarning( packInstruction.getPalletCountWarning() );
        packInstruction1.setPalletCountReached( packInstruction.getPalletCountReached() );

        return packInstruction1;
    }

    /**
     * Converts each instruction with the full mapping, in the collection's iteration order. A null
     * collection gives null, an empty one gives an empty list, and a null element becomes a null
     * entry because toPackInstructionDTO returns null for it.
     */
    @Override
    public List<PackInstructionDTO> toPackInstructionsDTO(Collection<PackInstruction> packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        // The list is presized to the collection size, so adding every element does not need the
        // backing array to grow.
        List<PackInstructionDTO> list = new ArrayList<PackInstructionDTO>( packInstruction.size() );
        for ( PackInstruction packInstruction1 : packInstruction ) {
            list.add( toPackInstructionDTO( packInstruction1 ) );
        }

        return list;
    }

    /**
     * Copies values from the DTO original onto the existing model object values, mutating it in
     * place, so the parameter names point opposite to the data flow. A null original leaves values
     * untouched. A non-null original with a null values throws NullPointerException at the first
     * setter. Images, summaries, missing-grader information and the printed and scanned totals are
     * never touched.
     */
    @Override
    public void updatePackInstruction(PackInstructionDTO original, PackInstruction values) {
        if ( original == null ) {
            return;
        }

        // Description, id and name are overwritten without a null check, so a null in the DTO
        // clears them on the target.
        values.setDescription( original.getDescription() );
        values.setId( original.getId() );
        values.setName( original.getName() );
        if ( original.getBerryWeight() != null ) {
            values.setBerryWeight( original.getBerryWeight() );
        }
        if ( original.getBerrySizeLow() != null ) {
            values.setBerrySizeLow( original.getBerrySizeLow() );
        }
        if ( original.getBerrySizeHigh() != null ) {
            values.setBerrySizeHigh( original.getBerrySizeHigh() );
        }
        if ( original.getLowLimit() != null ) {
            values.setLowLimit( original.getLowLimit() );
        }
        if ( original.getHighLimit() != null ) {
            values.setHighLimit( original.getHighLimit() );
        }
        // File number is the one guarded field that also writes null. A DTO with no file number
        // clears the target's file number, while "17" stores 17. Non-numeric text throws
        // NumberFormatException after earlier fields have already been changed.
        if ( original.getFileNumber() != null ) {
            values.setFileNumber( Integer.parseInt( original.getFileNumber() ) );
        }
        else {
            values.setFileNumber( null );
        }
        if ( original.getUnitWeight() != null ) {
            values.setUnitWeight( original.getUnitWeight() );
        }
        if ( original.getUnitsPerPallet() != null ) {
            values.setUnitsPerPallet( original.getUnitsPerPallet() );
        }
        if ( original.getUnitsPerBox() != null ) {
            values.setUnitsPerBox( original.getUnitsPerBox() );
        }
        if ( original.getCentsBonusPerStaffMember() != null ) {
            values.setCentsBonusPerStaffMember( original.getCentsBonusPerStaffMember() );
        }
        if ( original.getTokenRating() != null ) {
            values.setTokenRating( original.getTokenRating() );
        }
        if ( original.getTokenEkwRate() != null ) {
            values.setTokenEkwRate( original.getTokenEkwRate() );
        }
        if ( original.getTareLowLimit() != null ) {
            values.setTareLowLimit( original.getTareLowLimit() );
        }
        if ( original.getTareHighLimit() != null ) {
            values.setTareHighLimit( original.getTareHighLimit() );
        }
        if ( original.getLockoutLowLimit() != null ) {
            values.setLockoutLowLimit( original.getLockoutLowLimit() );
        }
        if ( original.getLockoutDelay() != null ) {
            values.setLockoutDelay( original.getLockoutDelay() );
        }
        // Checksum is overwritten even when null, unlike the guarded numeric fields around it.
        values.setChecksum( original.getChecksum() );
        if ( original.getDeleted() != null ) {
            values.setDeleted( original.getDeleted() );
        }
        if ( original.getMissingGraders() != null ) {
            values.setMissingGraders( original.getMissingGraders() );
        }
        // The four box and pallet count fields are copied unconditionally, so null in the DTO
        // replaces the target's values.
        values.setBoxCountWarning( original.getBoxCountWarning() );
        values.setBoxCountReached( original.getBoxCountReached() );
        values.setPalletCountWarning( original.getPalletCountWarning() );
        values.setPalletCountReached( original.getPalletCountReached() );
    }

    /**
     * Copies each of the seven missing-grader fields one to one. A null element maps to null,
     * which keeps positions aligned in the list conversion below.
     */
    protected InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(InstructionMissingGraderDetails instructionMissingGraderDetails) {
        if ( instructionMissingGraderDetails == null ) {
            return null;
        }

        InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsDTO = new InstructionMissingGraderDetailsDTO();

        instructionMissingGraderDetailsDTO.setStationNumber( instructionMissingGraderDetails.getStationNumber() );
        instructionMissingGraderDetailsDTO.setGraderId( instructionMissingGraderDetails.getGraderId() );
        instructionMissingGraderDetailsDTO.setGraderNumber( instructionMissingGraderDetails.getGraderNumber() );
        instructionMissingGraderDetailsDTO.setLineId( instructionMissingGraderDetails.getLineId() );
        instructionMissingGraderDetailsDTO.setLineName( instructionMissingGraderDetails.getLineName() );
        instructionMissingGraderDetailsDTO.setStatus( instructionMissingGraderDetails.getStatus() );
        instructionMissingGraderDetailsDTO.setNote( instructionMissingGraderDetails.getNote() );

        return instructionMissingGraderDetailsDTO;
    }

    /**
     * Keeps list order and size, so the element at index 3 of the input ends up at index 3 of the
     * output, nulls included. A null list gives null, not an empty list.
     */
    protected List<InstructionMissingGraderDetailsDTO> instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(List<InstructionMissingGraderDetails> list) {
        if ( list == null ) {
            return null;
        }

        List<InstructionMissingGraderDetailsDTO> list1 = new ArrayList<InstructionMissingGraderDetailsDTO>( list.size() );
        for ( InstructionMissingGraderDetails instructionMissingGraderDetails : list ) {
            list1.add( instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO( instructionMissingGraderDetails ) );
        }

        return list1;
    }

    /**
     * Converts each summary value while keeping its LocalDate key. A LinkedHashMap keeps the
     * source map's iteration order. As an example of the capacity formula, 20 entries give 20 /
     * 0.75 = 26.67, truncated to 26, plus 1 is 27. Five entries give 7, which is raised to the
     * minimum of 16.
     */
    protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(Map<LocalDate, BarcodeBatchSummary> map) {
        if ( map == null ) {
            return null;
        }

        // The capacity is sized for map.size() entries, so filling it needs no rehash.
        Map<LocalDate, BarcodeBatchSummaryDTO> map1 = new LinkedHashMap<LocalDate, BarcodeBatchSummaryDTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( java.util.Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet() ) {
            LocalDate key = entry.getKey();
            // Each value goes through barcodeMappings, which also handles a null summary value.
            BarcodeBatchSummaryDTO value = barcodeMappings.toBarcodeBatchSummaryDTO( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Builds a date-sorted TreeMap from any DTO map, so later iteration runs from the earliest
     * date to the latest. With natural ordering, a null LocalDate key makes put throw
     * NullPointerException. Keys cannot repeat because the source is already a Map.
     */
    protected TreeMap<LocalDate, BarcodeBatchSummary> localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(Map<LocalDate, BarcodeBatchSummaryDTO> map) {
        if ( map == null ) {
            return null;
        }

        TreeMap<LocalDate, BarcodeBatchSummary> treeMap = new TreeMap<LocalDate, BarcodeBatchSummary>();
        for ( java.util.Map.Entry<LocalDate, BarcodeBatchSummaryDTO> entry : map.entrySet() ) {
            LocalDate key = entry.getKey();
            // Values are converted one at a time with the same barcode mapper used for the single
            // summary field.
            BarcodeBatchSummary value = barcodeMappings.toBarcodeBatchSummary( entry.getValue() );
            treeMap.put( key, value );
        }

        return treeMap;
    }
}
