/*
 * Converts packing-session objects into the web DTOs with MapStruct, which generates the
 * implementation from these declarations. A session becomes a PackingSessionDTO whose results come
 * from ResultsMappings. A session line becomes a PackingSessionLineDTO carrying one combined
 * ResultsDTO plus scale, barcode and waste results; each of those is both summed into one
 * ResultsDTO and kept per instruction key by the named helpers. Two after-mapping hooks then
 * finish the line DTO: one flattens the group's five instruction slots into a list, and the other
 * attaches an id-only group when none was mapped.
 */
package za.co.seltavia.web.server;

import java.util.Map;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.web.dto.PackInstructionDTO;
import za.co.uweassist.web.dto.PackingSessionStationDTO;
import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;
import za.co.uweassist.web.dto.session.PackingSessionDTO;
import za.co.uweassist.web.dto.session.PackingSessionLineDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

/**
 * The generated implementation may call the mappers listed in uses for nested values, so
 * ResultsMappings, PackInstructionMappings and DateTimeMappings must keep methods that fit the
 * property types involved here.
 */
@Mapper(uses = { ResultsMappings.class, PackInstructionMappings.class, DateTimeMappings.class })
public interface PackingSessionMappings {

    // Shared instance loaded by Mappers.getMapper from the generated implementation class, for
    // callers that do not obtain the mapper some other way.
    PackingSessionMappings INSTANCE = Mappers.getMapper(PackingSessionMappings.class);

    // Source "." passes the whole session, not one of its properties, to a
    // PackingSession-to-ResultsDTO method, which here is
    // ResultsMappings.toResultsDTO(PackingSession<?>); other properties with matching names are
    // copied by name.
    @Mappings({
        @Mapping(target = "results", source = "."),
        @Mapping(target = "bonusStructure", source = "bonusStructure")
    })
    PackingSessionDTO toPackingSessionDTO(PackingSession<?> packingSession);
    
    // Map a SessionLine entity to a PackingSessionLineDTO
    // Scale/barcode/waste results are aggregated into one ResultsDTO each and also kept per instruction
    @Mappings({
        // The unqualified results target resolves to toResultsDTO(SessionLine) below, while each
        // qualifiedByName picks exactly the @Named helper with that name; without the qualifiers
        // the generator could not choose among several SessionLine-to-ResultsDTO methods. The
        // group itself is converted through toPackingGroupDTO.
        @Mapping(target = "results", source = "."),
        @Mapping(target = "scaleResults", source = ".", qualifiedByName = "lineScale"),
        @Mapping(target = "barcodeResults", source = ".", qualifiedByName = "lineBarcode"),
        @Mapping(target = "wasteResults", source = ".", qualifiedByName = "lineWaste"),
        @Mapping(target = "scaleResultsPerInstruction", source = ".", qualifiedByName = "lineScalePerInstruction"),
        @Mapping(target = "barcodeResultsPerInstruction", source = ".", qualifiedByName = "lineBarcodePerInstruction"),
        @Mapping(target = "wasteResultsPerInstruction", source = ".", qualifiedByName = "lineWastePerInstruction"),
        @Mapping(target = "missingGraders", source = "missingGradersDetails"),
        @Mapping(target = "packInstructionGroupDTO", source = "packInstructionGroup")
    })
    PackingSessionLineDTO toLineDTO(SessionLine line);
    
    // Map a PackInstructionGroup to PackInstructionGroupDTO
    @Mappings({
            // missingGraders is not copied from the group, so it keeps whatever value a new
            // PackInstructionGroupDTO starts with; the five instruction slots are converted one by
            // one and later flattened into a list by fillLineInstructions.
            @Mapping(target = "missingGraders", ignore = true),
            @Mapping(target = "name", source = "detailName"),
            @Mapping(target = "checksum", source = "checksum"),
            @Mapping(target = "instruction1", source = "instruction1"),
            @Mapping(target = "instruction2", source = "instruction2"),
            @Mapping(target = "instruction3", source = "instruction3"),
            @Mapping(target = "instruction4", source = "instruction4"),
            @Mapping(target = "instruction5", source = "instruction5")
    })
    PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup packInstructionGroup);
    
    // After mapping, populate the lightweight `instructions` list from instruction1..5
    @AfterMapping
    default void fillLineInstructions(@MappingTarget PackingSessionLineDTO dto, SessionLine line) {
        // Acts only when a group DTO exists at this point; otherwise the line's instructions field
        // is left as the mapping set it.
        if (dto.getPackInstructionGroupDTO() != null) {
            // Slots are added in order 1 to 5 and empty ones are skipped, so a group with only
            // instruction1 and instruction3 set yields the two-element list [instruction1,
            // instruction3]; the capacity of 5 matches the slot count.
            java.util.List<PackInstructionDTO> list = new java.util.ArrayList<>(5);
            PackInstructionGroupDTO g = dto.getPackInstructionGroupDTO();
            if (g.getInstruction1() != null) list.add(g.getInstruction1());
            if (g.getInstruction2() != null) list.add(g.getInstruction2());
            if (g.getInstruction3() != null) list.add(g.getInstruction3());
            if (g.getInstruction4() != null) list.add(g.getInstruction4());
            if (g.getInstruction5() != null) list.add(g.getInstruction5());
            dto.setInstructions(list);
        }
    }

    // If mapping produced no packInstructionGroupDTO but the source line has a group with an id,
    // attach a PackInstructionGroupDTO carrying only that id.
    @AfterMapping
    default void fillLineGroupFromId(@MappingTarget PackingSessionLineDTO dto, SessionLine line) {
        // All three checks are needed: a group already mapped into the DTO is kept as is, and a
        // source group without an id gives nothing to carry over.
        if (dto.getPackInstructionGroupDTO() == null &&
                line.getPackInstructionGroup() != null &&
                line.getPackInstructionGroup().getId() != null) {

            // Only the id is set; name, checksum and the instruction slots stay at the DTO's
            // defaults.
            PackInstructionGroupDTO gid = new PackInstructionGroupDTO();
            gid.setId(line.getPackInstructionGroup().getId());
            dto.setPackInstructionGroupDTO(gid);
        }
    }

    // Map a SessionLine entity to a ResultsDTO.
    @Mapping(target = ".", source = ".")
    ResultsDTO toResultsDTO(SessionLine line);

    // Map a Station to a PackingSessionStationDTO, with the station itself as the source of its results.
    @Mapping(target = "results", source = ".")
    PackingSessionStationDTO toStationDTO(Station station);

    /**
     * Helper: extract UUID-keyed scale results from SessionLine and aggregate into one ResultsDTO.
     */
    @Named("lineScale")
    default ResultsDTO mapLineScale(SessionLine line) {
        // A fresh ResultsDTO is the accumulator and is returned even for a null line or a null
        // scale map, so this helper never gives the target a null.
        ResultsDTO dto = new ResultsDTO();
        if (line == null) return dto;
        // Default methods cannot hold an injected field, so the ResultsMappings implementation is
        // fetched through Mappers.getMapper on each call.
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, ScaleTotalsType> scale = line.getScaleResults();
        if (scale != null) {
            // Each instruction's scale totals are converted with ResultsMappings and folded into
            // the one DTO through ResultsDTO.add; the UUID keys are dropped here and kept only by
            // the per-instruction helpers.
            for (ScaleTotalsType st : scale.values()) {
                dto.add(rm.toResultsDTO(st));
            }
        }
        return dto;
    }

    // Barcode counterpart of mapLineScale, with the same empty result for a null line or null map;
    // each BarcodeTotalsType is converted and added into one ResultsDTO.
    @Named("lineBarcode")
    default ResultsDTO mapLineBarcode(SessionLine line) {
        ResultsDTO dto = new ResultsDTO();
        if (line == null) return dto;
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, BarcodeTotalsType> br = line.getBarcodeResults();
        if (br != null) {
            for (BarcodeTotalsType bt : br.values()) {
                dto.add(rm.toResultsDTO(bt));
            }
        }
        return dto;
    }

    // Waste counterpart of mapLineScale, adding every WasteTotalsType of the line into one
    // ResultsDTO.
    @Named("lineWaste")
    default ResultsDTO mapLineWaste(SessionLine line) {
        ResultsDTO dto = new ResultsDTO();
        if (line == null) return dto;
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, WasteTotalsType> wr = line.getWasteResults();
        if (wr != null) {
            for (WasteTotalsType wt : wr.values()) {
                dto.add(rm.toResultsDTO(wt));
            }
        }
        return dto;
    }

    // Keeps the scale results split by their UUID key instead of summing them, so each entry
    // becomes its own ResultsDTO under the same key.
    @Named("lineScalePerInstruction")
    default java.util.Map<java.util.UUID, ResultsDTO> mapLineScalePerInstruction(SessionLine line) {
        // LinkedHashMap keeps the iteration order of the source map, and the result is an empty
        // map rather than null for a null line or a null scale map.
        java.util.LinkedHashMap<java.util.UUID, ResultsDTO> out = new java.util.LinkedHashMap<>();
        if (line == null) return out;
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, ScaleTotalsType> src = line.getScaleResults();
        if (src != null) {
            for (java.util.Map.Entry<java.util.UUID, ScaleTotalsType> e : src.entrySet()) {
                out.put(e.getKey(), rm.toResultsDTO(e.getValue()));
            }
        }
        return out;
    }

    // Same per-key conversion as mapLineScalePerInstruction, applied to the barcode results.
    @Named("lineBarcodePerInstruction")
    default java.util.Map<java.util.UUID, ResultsDTO> mapLineBarcodePerInstruction(SessionLine line) {
        java.util.LinkedHashMap<java.util.UUID, ResultsDTO> out = new java.util.LinkedHashMap<>();
        if (line == null) return out;
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, BarcodeTotalsType> src = line.getBarcodeResults();
        if (src != null) {
            for (java.util.Map.Entry<java.util.UUID, BarcodeTotalsType> e : src.entrySet()) {
                out.put(e.getKey(), rm.toResultsDTO(e.getValue()));
            }
        }
        return out;
    }

    // Same per-key conversion applied to the waste results; a key that also appears in the scale
    // or barcode maps stays a separate entry in this map.
    @Named("lineWastePerInstruction")
    default java.util.Map<java.util.UUID, ResultsDTO> mapLineWastePerInstruction(SessionLine line) {
        java.util.LinkedHashMap<java.util.UUID, ResultsDTO> out = new java.util.LinkedHashMap<>();
        if (line == null) return out;
        ResultsMappings rm = Mappers.getMapper(ResultsMappings.class);
        Map<java.util.UUID, WasteTotalsType> src = line.getWasteResults();
        if (src != null) {
            for (java.util.Map.Entry<java.util.UUID, WasteTotalsType> e : src.entrySet()) {
                out.put(e.getKey(), rm.toResultsDTO(e.getValue()));
            }
        }
        return out;
    }
}
