/*
 * Converts packing-session domain objects into web DTOs. A session becomes a PackingSessionDTO,
 * and its lines, stations, pack instruction groups, instructions, graders, materials and barcode
 * summaries each go through their own mapper method. Data flows top-down: toPackingSessionDTO
 * calls toLineDTO for each line, which calls toStationDTO for each station and toPackingGroupDTO,
 * which in turn maps five fixed pack instruction slots. Every method returns null for null input,
 * and the collection helpers return null for a null collection while keeping element order. The
 * one shared state is the resultsMappings instance, which builds session-level results and
 * normalises the results objects built here.
 */
package za.co.seltavia.web.server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packinstruction.InstructionMissingGraderDetails;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.web.dto.BarcodeBatchSummaryDTO;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;
import za.co.uweassist.web.dto.PackingSessionStationDTO;
import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;
import za.co.uweassist.web.dto.session.PackingSessionDTO;
import za.co.uweassist.web.dto.session.PackingSessionLineDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

public class PackingSessionMappingsImpl implements PackingSessionMappings {

    /**
     * Obtained once through MapStruct's Mappers.getMapper and kept for the life of this object. It
     * supplies the session-level results in toPackingSessionDTO and runs normalizeAfter on every
     * ResultsDTO that toResultsDTO and stationToResultsDTO build.
     */
    private final ResultsMappings resultsMappings = Mappers.getMapper( ResultsMappings.class );

    /**
     * Results for the whole session come from resultsMappings, not from this class's own
     * toResultsDTO, which takes only a single line. Status is sent as the enum constant's name, so
     * renaming a constant changes the string clients receive, and a null status leaves the DTO
     * status untouched. Lines go through sessionLineListToPackingSessionLineDTOList, so a null
     * list stays null and an empty list gives an empty list.
     */
    @Override
    public PackingSessionDTO toPackingSessionDTO(PackingSession<?> packingSession) {
        if ( packingSession == null ) {
            return null;
        }

        PackingSessionDTO packingSessionDTO = new PackingSessionDTO();

        packingSessionDTO.setResults( resultsMappings.toResultsDTO( packingSession ) );
        packingSessionDTO.setBonusStructure( packingSession.getBonusStructure() );
        packingSessionDTO.setId( packingSession.getId() );
        packingSessionDTO.setName( packingSession.getName() );
        packingSessionDTO.setPlanningDate( packingSession.getPlanningDate() );
        packingSessionDTO.setStartDate( packingSession.getStartDate() );
        packingSessionDTO.setEndDate( packingSession.getEndDate() );
        if ( packingSession.getStatus() != null ) {
            packingSessionDTO.setStatus( packingSession.getStatus().name() );
        }
        packingSessionDTO.setLines( sessionLineListToPackingSessionLineDTOList( packingSession.getLines() ) );

        return packingSessionDTO;
    }

    /**
     * Fills every result view of a line: overall totals through toResultsDTO, then scale, barcode
     * and waste results, both overall and per instruction. The scale, barcode and waste views come
     * from the mapLine methods that this class inherits through PackingSessionMappings.
     */
    @Override
    public PackingSessionLineDTO toLineDTO(SessionLine sessionLine) {
        if ( sessionLine == null ) {
            return null;
        }

        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();

        packingSessionLineDTO.setResults( toResultsDTO( sessionLine ) );
        // Each of these six calls receives the whole SessionLine rather than a single field, so
        // each can derive its view from any part of the line.
        packingSessionLineDTO.setScaleResults( mapLineScale( sessionLine ) );
        packingSessionLineDTO.setBarcodeResults( mapLineBarcode( sessionLine ) );
        packingSessionLineDTO.setWasteResults( mapLineWaste( sessionLine ) );
        packingSessionLineDTO.setScaleResultsPerInstruction( mapLineScalePerInstruction( sessionLine ) );
        packingSessionLineDTO.setBarcodeResultsPerInstruction( mapLineBarcodePerInstruction( sessionLine ) );
        packingSessionLineDTO.setWasteResultsPerInstruction( mapLineWastePerInstruction( sessionLine ) );
        // Missing graders arrive as a Set, so their order in the DTO list is whatever order that
        // set iterates in.
        packingSessionLineDTO.setMissingGraders( graderSetToGraderDTOList( sessionLine.getMissingGradersDetails() ) );
        packingSessionLineDTO.setPackInstructionGroupDTO( toPackingGroupDTO( sessionLine.getPackInstructionGroup() ) );
        // The id is sent in its toString form. A null id leaves the DTO id unset instead of
        // becoming the text null.
        if ( sessionLine.getId() != null ) {
            packingSessionLineDTO.setId( sessionLine.getId().toString() );
        }
        packingSessionLineDTO.setName( sessionLine.getName() );
        packingSessionLineDTO.setStations( stationListToPackingSessionStationDTOList( sessionLine.getStations() ) );
        // These two calls run after every other field is filled, so they can read the finished
        // DTO. Nothing this method sets afterwards can overwrite what they write.
        fillLineInstructions( packingSessionLineDTO, sessionLine );
        fillLineGroupFromId( packingSessionLineDTO, sessionLine );

        return packingSessionLineDTO;
    }

    /**
     * Takes the DTO name from the group's detail name, not from a plain name getter. It maps the
     * five fixed instruction slots one by one, and an empty slot stays null in the DTO rather than
     * being skipped, so slot positions are kept. Lines and stations both use this method for their
     * groups.
     */
    @Override
    public PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup packInstructionGroup) {
        if ( packInstructionGroup == null ) {
            return null;
        }

        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();

        packInstructionGroupDTO.setName( packInstructionGroup.getDetailName() );
        packInstructionGroupDTO.setChecksum( packInstructionGroup.getChecksum() );
        packInstructionGroupDTO.setInstruction1( packInstructionToPackInstructionDTO( packInstructionGroup.getInstruction1() ) );
        packInstructionGroupDTO.setInstruction2( packInstructionToPackInstructionDTO( packInstructionGroup.getInstruction2() ) );
        packInstructionGroupDTO.setInstruction3( packInstructionToPackInstructionDTO( packInstructionGroup.getInstruction3() ) );
        packInstructionGroupDTO.setInstruction4( packInstructionToPackInstructionDTO( packInstructionGroup.getInstruction4() ) );
        packInstructionGroupDTO.setInstruction5( packInstructionToPackInstructionDTO( packInstructionGroup.getInstruction5() ) );
        packInstructionGroupDTO.setId( packInstructionGroup.getId() );

        return packInstructionGroupDTO;
    }

    /**
     * Builds a line's totals field by field. The three counts are narrowed to int by the casts, so
     * only values within the int range reach the DTO unchanged. Weights, EKW counts, equivalents
     * and bonus figures are copied as they are.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionLine sessionLine) {
        if ( sessionLine == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalScannedCount( (int) sessionLine.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) sessionLine.getTotalWeighedCount() );
        resultsDTO.setTotalWasteCount( (int) sessionLine.getTotalWasteCount() );
        resultsDTO.setTotalScannedWeight( sessionLine.getTotalScannedWeight() );
        resultsDTO.setTotalWeighedWeight( sessionLine.getTotalWeighedWeight() );
        resultsDTO.setTotalWasteWeight( sessionLine.getTotalWasteWeight() );
        resultsDTO.setScannedEkwCount( sessionLine.getScannedEkwCount() );
        resultsDTO.setWeighedEkwCount( sessionLine.getWeighedEkwCount() );
        resultsDTO.setScannedEkwEquivalent( sessionLine.getScannedEkwEquivalent() );
        resultsDTO.setWeighedEkwEquivalent( sessionLine.getWeighedEkwEquivalent() );
        resultsDTO.setScannedBonusEkw( sessionLine.getScannedBonusEkw() );
        resultsDTO.setScannedBonusCents( sessionLine.getScannedBonusCents() );
        resultsDTO.setWeighedBonusEkw( sessionLine.getWeighedBonusEkw() );
        resultsDTO.setWeighedBonusCents( sessionLine.getWeighedBonusCents() );

        // normalizeAfter runs only after every field is set, so it works on the complete set of
        // totals. Calling it earlier would let the later setters replace whatever it adjusts.
        resultsMappings.normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    /**
     * Builds the station's own totals with stationToResultsDTO. Its identifying numbers, staff
     * count and both display names are copied directly.
     */
    @Override
    public PackingSessionStationDTO toStationDTO(Station station) {
        if ( station == null ) {
            return null;
        }

        PackingSessionStationDTO packingSessionStationDTO = new PackingSessionStationDTO();

        packingSessionStationDTO.setResults( stationToResultsDTO( station ) );
        packingSessionStationDTO.setId( station.getId() );
        // The group here is read from the station itself, not taken from the line that holds the
        // station.
        packingSessionStationDTO.setPackInstructionGroup( toPackingGroupDTO( station.getPackInstructionGroup() ) );
        packingSessionStationDTO.setStationNumber( station.getStationNumber() );
        packingSessionStationDTO.setGraderNumber( station.getGraderNumber() );
        packingSessionStationDTO.setStaffCountAtStation( station.getStaffCountAtStation() );
        packingSessionStationDTO.setStationFullName( station.getStationFullName() );
        packingSessionStationDTO.setStationShortName( station.getStationShortName() );

        return packingSessionStationDTO;
    }

    /**
     * Presizes the result to the input size and maps each line in order with toLineDTO. A null
     * element becomes a null entry, so the output has exactly as many entries as the input.
     */
    protected List<PackingSessionLineDTO> sessionLineListToPackingSessionLineDTOList(List<SessionLine> list) {
        if ( list == null ) {
            return null;
        }

        List<PackingSessionLineDTO> list1 = new ArrayList<PackingSessionLineDTO>( list.size() );
        for ( SessionLine sessionLine : list ) {
            list1.add( toLineDTO( sessionLine ) );
        }

        return list1;
    }

    /**
     * Converts one grader for a line's missing-graders list, and the id becomes text only when
     * present. Each of the four timestamps is formatted with ISO_LOCAL_DATE_TIME, giving the date,
     * the letter T and a time such as 10:15:30, with fractional seconds only when they are
     * nonzero. The value must supply both date and time-of-day fields, or format throws. Null
     * timestamps leave their DTO fields unset.
     */
    protected GraderDTO graderToGraderDTO(Grader grader) {
        if ( grader == null ) {
            return null;
        }

        GraderDTO graderDTO = new GraderDTO();

        if ( grader.getId() != null ) {
            graderDTO.setId( grader.getId().toString() );
        }
        graderDTO.setGraderNumber( grader.getGraderNumber() );
        graderDTO.setStationNumber( grader.getStationNumber() );
        if ( grader.getLastClearedTime() != null ) {
            graderDTO.setLastClearedTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( grader.getLastClearedTime() ) );
        }
        if ( grader.getLastStatsTime() != null ) {
            graderDTO.setLastStatsTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( grader.getLastStatsTime() ) );
        }
        if ( grader.getLastAckTime() != null ) {
            graderDTO.setLastAckTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( grader.getLastAckTime() ) );
        }
        if ( grader.getIdleSinceTime() != null ) {
            graderDTO.setIdleSinceTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( grader.getIdleSinceTime() ) );
        }
        // The seven standard weights, filter, display mode, style, waste tare and the hardware
        // details are copied without conversion.
        graderDTO.setStandardWeight1( grader.getStandardWeight1() );
        graderDTO.setStandardWeight2( grader.getStandardWeight2() );
        graderDTO.setStandardWeight3( grader.getStandardWeight3() );
        graderDTO.setStandardWeight4( grader.getStandardWeight4() );
        graderDTO.setStandardWeight5( grader.getStandardWeight5() );
        graderDTO.setStandardWeight6( grader.getStandardWeight6() );
        graderDTO.setStandardWeight7( grader.getStandardWeight7() );
        graderDTO.setFilter( grader.getFilter() );
        graderDTO.setStatsDisplayMode( grader.getStatsDisplayMode() );
        graderDTO.setStyle( grader.getStyle() );
        graderDTO.setWasteTare( grader.getWasteTare() );
        graderDTO.setSignal( grader.getSignal() );
        graderDTO.setSerial( grader.getSerial() );
        graderDTO.setModule( grader.getModule() );
        graderDTO.setFirmware( grader.getFirmware() );
        // The enabled and selected flags come from is-style getters and are copied unchanged.
        graderDTO.setEnabled( grader.isEnabled() );
        graderDTO.setSelected( grader.isSelected() );
        // As with sessions, status is sent as the enum constant's name, and a null status leaves
        // the field unset.
        if ( grader.getStatus() != null ) {
            graderDTO.setStatus( grader.getStatus().name() );
        }
        // The message counters are cast to int, so only values within the int range come through
        // unchanged. The rates and the success-to-fail ratio that follow are copied without
        // conversion.
        graderDTO.setMessagesReceived( (int) grader.getMessagesReceived() );
        graderDTO.setMessagesSuccess( (int) grader.getMessagesSuccess() );
        graderDTO.setMessagesFailed( (int) grader.getMessagesFailed() );
        graderDTO.setMessagesCorrupt( (int) grader.getMessagesCorrupt() );
        graderDTO.setSuccessRate( grader.getSuccessRate() );
        graderDTO.setFailureRate( grader.getFailureRate() );
        graderDTO.setSuccessToFailRatio( grader.getSuccessToFailRatio() );
        graderDTO.setStationFullName( grader.getStationFullName() );

        return graderDTO;
    }

    /**
     * Copies the set into a list presized to the set's size, mapping each grader in the set's
     * iteration order.
     */
    protected List<GraderDTO> graderSetToGraderDTOList(Set<Grader> set) {
        if ( set == null ) {
            return null;
        }

        List<GraderDTO> list = new ArrayList<GraderDTO>( set.size() );
        for ( Grader grader : set ) {
            list.add( graderToGraderDTO( grader ) );
        }

        return list;
    }

    /**
     * Maps stations in list order through toStationDTO, so a null station yields a null entry and
     * the list length is kept.
     */
    protected List<PackingSessionStationDTO> stationListToPackingSessionStationDTOList(List<Station<?>> list) {
        if ( list == null ) {
            return null;
        }

        List<PackingSessionStationDTO> list1 = new ArrayList<PackingSessionStationDTO>( list.size() );
        for ( Station<?> station : list ) {
            list1.add( toStationDTO( station ) );
        }

        return list1;
    }

    /**
     * A straight copy with no conversion, covering the station, grader and line identifiers, the
     * line name, the status and the note.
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
     * Keeps the list's order and length, and null elements become null entries.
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
     * Copies the name and converts the id, image id and category id to text with toString, each
     * only when non-null. A null id leaves that DTO field unset rather than becoming the text
     * null. packInstructionToPackInstructionDTO uses this method for the first image.
     */
    protected MaterialDTO objectMaterialToMaterialDTO(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    /**
     * Applies the same conversion as objectMaterialToMaterialDTO, here for a pack instruction's
     * second image.
     */
    protected MaterialDTO objectMaterialToMaterialDTO1(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    /**
     * Applies the same conversion again, here for a pack instruction's third image.
     */
    protected MaterialDTO objectMaterialToMaterialDTO2(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    /**
     * Copies the counts of barcodes created and scanned into a new DTO. Both the overall summary
     * and each daily summary use this method.
     */
    protected BarcodeBatchSummaryDTO barcodeBatchSummaryToBarcodeBatchSummaryDTO(BarcodeBatchSummary barcodeBatchSummary) {
        if ( barcodeBatchSummary == null ) {
            return null;
        }

        BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();

        barcodeBatchSummaryDTO.setBarcodesCreated( barcodeBatchSummary.getBarcodesCreated() );
        barcodeBatchSummaryDTO.setBarcodesScanned( barcodeBatchSummary.getBarcodesScanned() );

        return barcodeBatchSummaryDTO;
    }

    /**
     * Keeps each date key as it is and maps only the values. A null summary stays null under its
     * key, and an empty map gives an empty map.
     */
    protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(Map<LocalDate, BarcodeBatchSummary> map) {
        if ( map == null ) {
            return null;
        }

        // Sizes the map so that all the source entries fit under the default 0.75 load factor
        // without a resize, with 16 as a floor. For example, 12 entries give 12 / 0.75 + 1 = 17,
        // while 3 entries give 5 and so use 16. LinkedHashMap keeps the entries in the order the
        // source map yields them.
        Map<LocalDate, BarcodeBatchSummaryDTO> map1 = new LinkedHashMap<LocalDate, BarcodeBatchSummaryDTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet() ) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummaryDTO value = barcodeBatchSummaryToBarcodeBatchSummaryDTO( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Maps a pack instruction field by field and hands the nested parts to helpers. Missing-grader
     * details go through the list helper, the three images through the material mappers, and the
     * overall and per-day barcode summaries through the summary mappers.
     */
    protected PackInstructionDTO packInstructionToPackInstructionDTO(PackInstruction packInstruction) {
        if ( packInstruction == null ) {
            return null;
        }

        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();

        packInstructionDTO.setId( packInstruction.getId() );
        packInstructionDTO.setName( packInstruction.getName() );
        // The file number is sent as text, so 42 becomes "42". The null check matters because
        // String.valueOf of a null object yields the text "null"; with the check, the DTO field is
        // simply left unset.
        if ( packInstruction.getFileNumber() != null ) {
            packInstructionDTO.setFileNumber( String.valueOf( packInstruction.getFileNumber() ) );
        }
        // The deleted flag, checksum, description, berry and unit limits, bonus, token and lockout
        // settings are copied without conversion.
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
        // getMissingGraders is copied as it is, while the detailed missing-grader records on the
        // next line are converted to DTOs.
        packInstructionDTO.setMissingGraders( packInstruction.getMissingGraders() );
        packInstructionDTO.setMissingGraderInformation( instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList( packInstruction.getMissingGraderInformation() ) );
        packInstructionDTO.setImage1( objectMaterialToMaterialDTO( packInstruction.getImage1() ) );
        packInstructionDTO.setImage2( objectMaterialToMaterialDTO1( packInstruction.getImage2() ) );
        packInstructionDTO.setImage3( objectMaterialToMaterialDTO2( packInstruction.getImage3() ) );
        packInstructionDTO.setSummary( barcodeBatchSummaryToBarcodeBatchSummaryDTO( packInstruction.getSummary() ) );
        packInstructionDTO.setDailySummaries( localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap( packInstruction.getDailySummaries() ) );
        // The box and pallet warning and reached values and the printed and scanned totals are
        // copied without conversion.
        packInstructionDTO.setBoxCountWarning( packInstruction.getBoxCountWarning() );
        packInstructionDTO.setBoxCountReached( packInstruction.getBoxCountReached() );
        packInstructionDTO.setPalletCountWarning( packInstruction.getPalletCountWarning() );
        packInstructionDTO.setPalletCountReached( packInstruction.getPalletCountReached() );
        packInstructionDTO.setTotalPrinted( packInstruction.getTotalPrinted() );
        packInstructionDTO.setTotalScanned( packInstruction.getTotalScanned() );

        return packInstructionDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO3(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO4(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO5(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO6(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO7(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO8(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO9(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO10(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO11(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO12(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO13(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    protected MaterialDTO objectMaterialToMaterialDTO14(Material<?> material) {
        if ( material == null ) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if ( material.getId() != null ) {
            materialDTO.setId( material.getId().toString() );
        }
        materialDTO.setName( material.getName() );
        if ( material.getImageId() != null ) {
            materialDTO.setImageId( material.getImageId().toString() );
        }
        if ( material.getMaterialCategoryId() != null ) {
            materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
        }

        return materialDTO;
    }

    /**
     * Uses the same totals layout as toResultsDTO, but reads from a station instead of a line. The
     * scanned count is assigned with no cast, while the weighed and waste counts are narrowed to
     * int. As for lines, normalizeAfter runs last so that it sees every field.
     */
    protected ResultsDTO stationToResultsDTO(Station station) {
        if ( station == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalScannedCount( station.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) station.getTotalWeighedCount() );
        resultsDTO.setTotalWasteCount( (int) station.getTotalWasteCount() );
        resultsDTO.setTotalScannedWeight( station.getTotalScannedWeight() );
        resultsDTO.setTotalWeighedWeight( station.getTotalWeighedWeight() );
        resultsDTO.setTotalWasteWeight( station.getTotalWasteWeight() );
        resultsDTO.setScannedEkwCount( station.getScannedEkwCount() );
        resultsDTO.setWeighedEkwCount( station.getWeighedEkwCount() );
        resultsDTO.setScannedEkwEquivalent( station.getScannedEkwEquivalent() );
        resultsDTO.setWeighedEkwEquivalent( station.getWeighedEkwEquivalent() );
        resultsDTO.setScannedBonusEkw( station.getScannedBonusEkw() );
        resultsDTO.setScannedBonusCents( station.getScannedBonusCents() );
        resultsDTO.setWeighedBonusEkw( station.getWeighedBonusEkw() );
        resultsDTO.setWeighedBonusCents( station.getWeighedBonusCents() );

        resultsMappings.normalizeAfter( resultsDTO );

        return resultsDTO;
    }
}
