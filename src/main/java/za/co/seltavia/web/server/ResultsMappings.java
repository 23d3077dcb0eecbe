/*
 * Builds ResultsDTO objects from a packing session, a staff timesheet and the scale, barcode and
 * waste totals types, and copies a ResultsDTO into the two staff result DTOs. Each create or
 * update method with a ResultsDTO target ends in normalizeAfter, which replaces nulls with zero,
 * an empty id, LocalDateTime.MIN or an empty TreeMap, so readers need no null checks on those
 * fields. For a session, the per-hour maps come from the @Named helpers at the end; they convert
 * each hourly entry with the matching toResultsDTO overload and group the entries by hour in time
 * order. The update methods reuse the create mappings to write totals into an existing DTO.
 */
package za.co.seltavia.web.server;

import java.time.LocalDateTime;
import java.util.TreeMap;

import org.mapstruct.AfterMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.web.dto.StaffBonusResultsDTO;
import za.co.uweassist.web.dto.StaffResultsDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

/**
 * Where a source property and its target property have different types and no method here converts
 * them, the generated code may call DateTimeMappings.
 */
@Mapper(uses = { DateTimeMappings.class })
public interface ResultsMappings {

      // Lifecycle hook that MapStruct calls at the end of this mapper's generated methods whose
      // target is a ResultsDTO, both the toResultsDTO overloads and the updateResultsDTO methods,
      // so their output always passes through normalizeResults.
      @AfterMapping
    default void normalizeAfter(@MappingTarget ResultsDTO dto) {
        normalizeResults(dto);
    }

    /**
     * Provide safe non-null defaults for ResultsDTO fields.
     * Call this on any ResultsDTO produced from a staff timesheet or session.
     */
    default void normalizeResults(ResultsDTO dto) {
        // A null DTO is ignored, so this can be called on an optional result without a check
        // first.
        if (dto == null) return;

        // An unset id becomes the empty string; the timesheet mapping never sets packingSessionId,
        // so its results rely on this default.
        if (dto.getPackingSessionId() == null) dto.setPackingSessionId("");

        // Integer counters default to 0, so a totals type that fills only its own side still
        // leaves the other counters readable as zero.
        if (dto.getTotalScannedCount() == null) dto.setTotalScannedCount(0);
        if (dto.getTotalWeighedCount() == null) dto.setTotalWeighedCount(0);
        if (dto.getTotalWasteCount() == null) dto.setTotalWasteCount(0);

        if (dto.getLocks() == null) dto.setLocks(0);

        if (dto.getWeighedUnits() == null) dto.setWeighedUnits(0);
        if (dto.getScannedUnits() == null) dto.setScannedUnits(0);

        // Weights and the EKW, target, bonus, box, pallet and percentage fields below are Double
        // values and default to 0.0.
        if (dto.getTotalScannedWeight() == null) dto.setTotalScannedWeight(0.0);
        if (dto.getTotalWeighedWeight() == null) dto.setTotalWeighedWeight(0.0);
        if (dto.getTotalWasteWeight() == null) dto.setTotalWasteWeight(0.0);

        if (dto.getScannedEkwCount() == null) dto.setScannedEkwCount(0.0);
        if (dto.getWeighedEkwCount() == null) dto.setWeighedEkwCount(0.0);

        if (dto.getScannedEkwEquivalent() == null) dto.setScannedEkwEquivalent(0.0);
        if (dto.getWeighedEkwEquivalent() == null) dto.setWeighedEkwEquivalent(0.0);

        if (dto.getTarget() == null) dto.setTarget(0.0);

        if (dto.getScannedBonusEkw() == null) dto.setScannedBonusEkw(0.0);
        if (dto.getScannedBonusCents() == null) dto.setScannedBonusCents(0.0);

        if (dto.getWeighedBonusEkw() == null) dto.setWeighedBonusEkw(0.0);
        if (dto.getWeighedBonusCents() == null) dto.setWeighedBonusCents(0.0);

        if (dto.getWeighedBoxes() == null) dto.setWeighedBoxes(0.0);
        if (dto.getWeighedPallets() == null) dto.setWeighedPallets(0.0);

        if (dto.getScannedBoxes() == null) dto.setScannedBoxes(0.0);
        if (dto.getScannedPallets() == null) dto.setScannedPallets(0.0);

        if (dto.getWastePercentageScale() == null) dto.setWastePercentageScale(0.0);
        if (dto.getWastePercentageBarcode() == null) dto.setWastePercentageBarcode(0.0);

        if (dto.getWeightPercentageScale() == null) dto.setWeightPercentageScale(0.0);
        if (dto.getWeightPercentageBarcode() == null) dto.setWeightPercentageBarcode(0.0);

        // Ensure date fields aren't null
        if (dto.getTimeOfFirstWeighedTransaction() == null) dto.setTimeOfFirstWeighedTransaction(java.time.LocalDateTime.MIN);
        // LocalDateTime.MIN stands in for no first transaction, so code that compares or shows
        // these times must treat MIN as absent rather than as a real moment.
        if (dto.getTimeOfFirstScannedTransaction() == null) dto.setTimeOfFirstScannedTransaction(java.time.LocalDateTime.MIN);

        // Ensure per-hour maps are not null
        if (dto.getPerHourWeighedTotals() == null) dto.setPerHourWeighedTotals(new java.util.TreeMap<>());
        // Empty TreeMaps keep the same map type that the per-hour helpers return, with hour keys
        // in ascending order.
        if (dto.getPerHourScannedTotals() == null) dto.setPerHourScannedTotals(new java.util.TreeMap<>());
    }

    @Mappings({
        // The session's id fills packingSessionId. target is read through bonusStructure, and
        // MapStruct null-checks that nested path, so a session without a bonus structure leaves
        // target null until normalization sets it to 0.0. The two per-hour maps come from the
        // scale and barcode helpers below.
        @Mapping(target = "packingSessionId", source = "id"),
        @Mapping(target = "target", source = "bonusStructure.numberOfUnitsOfTargetReachEKW"),

        @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
        @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
        @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
        @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
        @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
        @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
        @Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),

        @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
        @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
        @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
        @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
        @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
        @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
        @Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),

        @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
        @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),

        @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
        @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),

        @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction"),
        @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstScannedTransaction"),

        @Mapping(target = "perHourWeighedTotals", source = "results", qualifiedByName = "scale"),
        @Mapping(target = "perHourScannedTotals", source = "results", qualifiedByName = "barcode")
    })
    ResultsDTO toResultsDTO(PackingSession<?> results);
    
    @Mappings({
            // The ResultsDTO's packingSessionId becomes staffId, so staffId holds whatever id the
            // ResultsDTO carries. The weighed and scanned EKW equivalents are each written twice,
            // to the staff field and to the matching total field.
            @Mapping(target = "staffId", source = "packingSessionId"),

            @Mapping(target = "staffScannedCount", source = "totalScannedCount"),
            @Mapping(target = "staffScannedBonusCents", source = "scannedBonusCents"),
            @Mapping(target = "staffScannedBonusEKW", source = "scannedBonusEkw"),
            @Mapping(target = "staffScannedEkwEquivalent", source = "scannedEkwEquivalent"),

            @Mapping(target = "staffWeighedCount", source = "totalWeighedCount"),
            @Mapping(target = "staffWeighedBonusCents", source = "weighedBonusCents"),
            @Mapping(target = "staffWeighedBonusEKW", source = "weighedBonusEkw"),
            @Mapping(target = "staffWeighedEkwEquivalent", source = "weighedEkwEquivalent"),

            @Mapping(target = "totalWeighedEkwEquivalent", source = "weighedEkwEquivalent"),
            @Mapping(target = "totalScannedEkwEquivalent", source = "scannedEkwEquivalent")
    })
    StaffResultsDTO toStaffResultsDTO(ResultsDTO resultsDTO);

    @Mappings({
            // Same field pairs as toStaffResultsDTO but without the two total EKW equivalent
            // fields.
            @Mapping(target = "staffId", source = "packingSessionId"),

            @Mapping(target = "staffScannedCount", source = "totalScannedCount"),
            @Mapping(target = "staffScannedBonusCents", source = "scannedBonusCents"),
            @Mapping(target = "staffScannedBonusEKW", source = "scannedBonusEkw"),
            @Mapping(target = "staffScannedEkwEquivalent", source = "scannedEkwEquivalent"),

            @Mapping(target = "staffWeighedCount", source = "totalWeighedCount"),
            @Mapping(target = "staffWeighedBonusCents", source = "weighedBonusCents"),
            @Mapping(target = "staffWeighedBonusEKW", source = "weighedBonusEkw"),
            @Mapping(target = "staffWeighedEkwEquivalent", source = "weighedEkwEquivalent"),
    })
    StaffBonusResultsDTO toStaffBonusResultsDTO(ResultsDTO resultsDTO);

    // Map an individual timesheet line / PackingStaffTimesheet to aggregated ResultsDTO
    @Mappings({
            // The timesheet's id is not copied, so packingSessionId ends up as the empty string
            // after normalization; target comes from targetEkw here rather than from a bonus
            // structure.
            @Mapping(target = "packingSessionId", ignore = true),

            // target for the staff timesheet
            @Mapping(target = "target", source = "targetEkw"),

            @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
            @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
            @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
            @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),

            @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
            @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
            @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
            @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),

            @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
            @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),

            @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),

            @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction"),
            @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstScannedTransaction"),

            // weight percentage fields are filled from the waste percentages
            @Mapping(target = "weightPercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "weightPercentageBarcode", source = "barcodeWastePercentage")
    })
    ResultsDTO toResultsDTO(PackingStaffTimesheet line);

    // Map per-instruction / totals structures into ResultsDTO
    @Mappings({
            // Only scanned-side targets are listed explicitly; other targets are filled only by
            // same-named source properties and are otherwise normalized to zero. For example,
            // unitCount 12 gives scannedUnits 12 and, without a matching property, weighedUnits 0.
            @Mapping(target = "scannedUnits", source = "unitCount"),
            @Mapping(target = "scannedBoxes", source = "scannedBoxes"),
            @Mapping(target = "scannedPallets", source = "scannedPallets"),
            @Mapping(target = "scannedBonusEkw", source = "scannedBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "scannedBonusCents"),
            @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(BarcodeTotalsType totals);

    @Mappings({
            // Weighed-side mirror of the barcode mapping: unitCount feeds weighedUnits, and the
            // first weighed time is copied across.
            @Mapping(target = "weighedUnits", source = "unitCount"),
            @Mapping(target = "weighedBoxes", source = "weighedBoxes"),
            @Mapping(target = "weighedPallets", source = "weighedPallets"),
            @Mapping(target = "weighedBonusEkw", source = "weighedBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "weighedEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "weighedBonusCents"),
            @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(ScaleTotalsType totals);

    @Mappings({
            // Waste totals explicitly fill only the waste count, from unitCount, and the waste
            // weight; these are the values mapLineWaste and the waste per-instruction map carry.
            @Mapping(target = "totalWasteCount", source = "unitCount"),
            @Mapping(target = "totalWasteWeight", source = "totalWasteWeight")
    })
    ResultsDTO toResultsDTO(WasteTotalsType totals);

    // update methods for totals -> apply mappings onto an existing ResultsDTO
    @InheritConfiguration
    void updateResultsDTO(@MappingTarget ResultsDTO dto, ScaleTotalsType totals);

    // InheritConfiguration reuses the @Mappings of the toResultsDTO overload with the same source
    // type, so create and update copy the same fields, except that a barcode update keeps the
    // weighed first time a scale update set.
    @InheritConfiguration
    @Mapping(target = "timeOfFirstWeighedTransaction", ignore = true)
    void updateResultsDTO(@MappingTarget ResultsDTO dto, BarcodeTotalsType totals);

    // The waste update inherits the waste create mapping unchanged, so the count and weight of the
    // given totals overwrite those already in the DTO before normalization runs.
    @InheritConfiguration
    void updateResultsDTO(@MappingTarget ResultsDTO dto, WasteTotalsType totals);

    

    /**
     * Resolve TreeMap<LocalDateTime(hour), ResultsDTO> from the session's scale results.
     */
    @Named("scale")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourTotals(PackingSession<?> results) {
        // A TreeMap keeps the hour keys in ascending time order; a null session gives an empty
        // map.
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null) return out;

        // Neither getScaleResults() nor getPerHourTotals() is null-checked, so for a non-null
        // session both must be non-null or this throws a NullPointerException.
        for(ScaleTotalsType value: results.getScaleResults().values()) {
            value.getPerHourTotals().forEach((key, value2) -> {
                // Hour keys from different instructions that convert to the same LocalDateTime
                // share one bucket: if two scale totals each have an 08:00 entry, the 08:00
                // ResultsDTO receives both converted entries.
                LocalDateTime ldt = key.toLocalDateTime();
                if(!out.containsKey(ldt))
                {
                    // The first entry for an hour creates an empty ResultsDTO to accumulate into.
                    out.put(ldt, new ResultsDTO());
                }
                // Each hourly entry is converted with the toResultsDTO overload that matches its
                // type and is added into the bucket through ResultsDTO.add.
                out.get(ldt).add(toResultsDTO(value2));
            });
        }
        return out;
    }

    /**
     * Resolve TreeMap<LocalDateTime(hour), ResultsDTO> from the session's barcode results.
     */
    @Named("barcode")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourBarcodeTotals(PackingSession<?> results) {
        // Barcode counterpart of getPerHourTotals, with the same empty result for a null session,
        // the same non-null requirement on the result maps and the same merging of equal hours.
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null) return out;

        for(BarcodeTotalsType value: results.getBarcodeResults().values())
        {
            value.getPerHourTotals().forEach((key, value2) -> {
                LocalDateTime ldt = key.toLocalDateTime();
                if(!out.containsKey(ldt))
                {
                    out.put(ldt, new ResultsDTO());
                }
                out.get(ldt).add(toResultsDTO(value2));
            });
        }
        return out;
    }

    /**
     * Resolve TreeMap<LocalDateTime(hour), ResultsDTO> from the session's waste results.
     */
    @Named("waste")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourWasteTotals(PackingSession<?> results) {
        // Waste counterpart of the two helpers above, grouping the hourly entries of every waste
        // totals object by LocalDateTime in one sorted map.
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null) return out;

        for(WasteTotalsType value: results.getWasteResults().values())
        {
            value.getPerHourTotals().forEach((key, value2)->{
                LocalDateTime ldt = key.toLocalDateTime();
                if(!out.containsKey(ldt))
                {
                    out.put(ldt, new ResultsDTO());
                }
                out.get(ldt).add(toResultsDTO(value2));
            });
        }
        return out;
    }
}
