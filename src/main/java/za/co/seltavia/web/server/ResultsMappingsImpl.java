/*
 * Converts packing sessions, staff timesheets and separate barcode, scale and waste totals into a
 * ResultsDTO, and turns a ResultsDTO into the two staff result DTOs. Each toResultsDTO overload
 * returns null for null input, builds a new DTO, copies its source's fields and then passes the
 * DTO to normalizeAfter. The updateResultsDTO overloads write one source's fields into a DTO the
 * caller already holds, so successive calls can merge scale, barcode and waste totals into one
 * DTO. Time values from timesheets and totals go through the shared dateTimeMappings before they
 * are stored, while the session overload stores its times as they come.
 */
package za.co.seltavia.web.server;

import java.util.List;

import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.web.dto.StaffBonusResultsDTO;
import za.co.uweassist.web.dto.StaffResultsDTO;
import za.co.uweassist.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

/**
 * The only field is the date mapper, and no method stores anything between calls, so results
 * depend only on the arguments passed in.
 */
public class ResultsMappingsImpl implements ResultsMappings {

    /**
     * Obtained once per instance from MapStruct's Mappers factory and reused by every overload
     * that converts a source time value; the PackingSession overload never calls it.
     */
    private final DateTimeMappings dateTimeMappings = Mappers.getMapper( DateTimeMappings.class );

    @Override
    public ResultsDTO toResultsDTO(PackingSession<?> results) {
        // Null in gives null out, so callers must check the result before using it.
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        // The id is stored as its toString text; a null id leaves packingSessionId unset rather
        // than storing the text "null".
        if ( results.getId() != null ) {
            resultsDTO.setPackingSessionId( results.getId().toString() );
        }
        // The target comes from the session's bonus structure: an Integer such as 120 becomes
        // 120.0. A session without a bonus structure, or a structure whose value is null, leaves
        // target at whatever a new ResultsDTO starts with.
        Integer numberOfUnitsOfTargetReachEKW = resultsBonusStructureNumberOfUnitsOfTargetReachEKW( results );
        if ( numberOfUnitsOfTargetReachEKW != null ) {
            resultsDTO.setTarget( numberOfUnitsOfTargetReachEKW.doubleValue() );
        }
        resultsDTO.setScannedUnits( results.getBarcodeTotalCount() );
        resultsDTO.setScannedBoxes( results.getBarcodeTotalBoxes() );
        resultsDTO.setScannedPallets( results.getBarcodeTotalPallets() );
        resultsDTO.setScannedBonusEkw( results.getBarcodeTotalBonusEkw() );
        resultsDTO.setScannedEkwCount( results.getBarcodeTotalEkwCount() );
        resultsDTO.setScannedEkwEquivalent( results.getBarcodeTotalEkwEquivalent() );
        resultsDTO.setScannedBonusCents( results.getBarcodeTotalBonusCents() );
        resultsDTO.setWeighedUnits( results.getScaleTotalCount() );
        resultsDTO.setWeighedBoxes( results.getScaleTotalBoxes() );
        resultsDTO.setWeighedPallets( results.getScaleTotalPallets() );
        resultsDTO.setWeighedBonusEkw( results.getScaleTotalBonusEkw() );
        resultsDTO.setWeighedEkwCount( results.getScaleTotalEkwCount() );
        resultsDTO.setWeighedEkwEquivalent( results.getScaleTotalEkwEquivalent() );
        resultsDTO.setWeighedBonusCents( results.getScaleTotalBonusCents() );
        // The (int) cast drops any range or fraction that the getter's type holds beyond what an
        // int can carry.
        resultsDTO.setTotalWasteCount( (int) results.getWasteTotalCount() );
        resultsDTO.setTotalWasteWeight( results.getWasteTotalKg() );
        resultsDTO.setWastePercentageScale( results.getScaleWastePercentage() );
        resultsDTO.setWastePercentageBarcode( results.getBarcodeWastePercentage() );
        resultsDTO.setTimeOfFirstWeighedTransaction( results.getTimeOfFirstWeighedTransaction() );
        resultsDTO.setTimeOfFirstScannedTransaction( results.getTimeOfFirstScannedTransaction() );
        // The per-hour lists are computed by helper methods from the whole session rather than
        // copied from a single getter.
        resultsDTO.setPerHourWeighedTotals( getPerHourTotals( results ) );
        resultsDTO.setPerHourScannedTotals( getPerHourBarcodeTotals( results ) );
        resultsDTO.setTotalScannedCount( (int) results.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) results.getTotalWeighedCount() );
        resultsDTO.setTotalScannedWeight( results.getTotalScannedWeight() );
        resultsDTO.setTotalWeighedWeight( results.getTotalWeighedWeight() );

        // Called after every setter so that it sees the finished values; a setter moved below this
        // call would skip whatever it applies.
        normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    @Override
    public StaffResultsDTO toStaffResultsDTO(ResultsDTO dto) {
        // Null in gives null out, as in the other conversions.
        if ( dto == null ) {
            return null;
        }

        StaffResultsDTO staffResultsDTO = new StaffResultsDTO();

        // The staff id takes the packing session id text, so a ResultsDTO built from a session
        // passes that session's id on here.
        staffResultsDTO.setStaffId( dto.getPackingSessionId() );
        // The count is widened through doubleValue, so 37 becomes 37.0; a null count leaves
        // staffScannedCount unset instead of throwing.
        if ( dto.getTotalScannedCount() != null ) {
            staffResultsDTO.setStaffScannedCount( dto.getTotalScannedCount().doubleValue() );
        }
        staffResultsDTO.setStaffScannedBonusCents( dto.getScannedBonusCents() );
        staffResultsDTO.setStaffScannedBonusEKW( dto.getScannedBonusEkw() );
        staffResultsDTO.setStaffScannedEkwEquivalent( dto.getScannedEkwEquivalent() );
        if ( dto.getTotalWeighedCount() != null ) {
            staffResultsDTO.setStaffWeighedCount( dto.getTotalWeighedCount().doubleValue() );
        }
        staffResultsDTO.setStaffWeighedBonusCents( dto.getWeighedBonusCents() );
        staffResultsDTO.setStaffWeighedBonusEKW( dto.getWeighedBonusEkw() );
        staffResultsDTO.setStaffWeighedEkwEquivalent( dto.getWeighedEkwEquivalent() );
        // The weighed and scanned EKW equivalents are each written twice, to the staff field and
        // to the total field, so both hold the same value.
        staffResultsDTO.setTotalWeighedEkwEquivalent( dto.getWeighedEkwEquivalent() );
        staffResultsDTO.setTotalScannedEkwEquivalent( dto.getScannedEkwEquivalent() );
        staffResultsDTO.setTotalWeighedCount( dto.getTotalWeighedCount() );
        staffResultsDTO.setTotalScannedCount( dto.getTotalScannedCount() );
        staffResultsDTO.setScannedUnits( dto.getScannedUnits() );
        staffResultsDTO.setScannedBoxes( dto.getScannedBoxes() );
        staffResultsDTO.setScannedPallets( dto.getScannedPallets() );
        // Each list below is appended to the list the new StaffResultsDTO already holds rather
        // than replacing it. It is copied only when both that list and the source list exist, and
        // a null on either side leaves the target list as it was built.
        if ( staffResultsDTO.getAllImportAnnotations() != null ) {
            List importAnnotations = dto.getAllImportAnnotations();
            if ( importAnnotations != null ) {
                staffResultsDTO.getAllImportAnnotations().addAll( importAnnotations );
            }
        }
        if ( staffResultsDTO.getAllFields() != null ) {
            List fields = dto.getAllFields();
            if ( fields != null ) {
                staffResultsDTO.getAllFields().addAll( fields );
            }
        }
        if ( staffResultsDTO.getAllConstructorParameters() != null ) {
            List constructorParameters = dto.getAllConstructorParameters();
            if ( constructorParameters != null ) {
                staffResultsDTO.getAllConstructorParameters().addAll( constructorParameters );
            }
        }
        if ( staffResultsDTO.getAllConstructorBodies() != null ) {
            List constructorBodies = dto.getAllConstructorBodies();
            if ( constructorBodies != null ) {
                staffResultsDTO.getAllConstructorBodies().addAll( constructorBodies );
            }
        }
        if ( staffResultsDTO.getComponentReferences() != null ) {
            List componentReferences = dto.getComponentReferences();
            if ( componentReferences != null ) {
                staffResultsDTO.getComponentReferences().addAll( componentReferences );
            }
        }

        // Unlike the toResultsDTO overloads, this mapping does not call normalizeAfter.
        return staffResultsDTO;
    }

    @Override
    public StaffBonusResultsDTO toStaffBonusResultsDTO(ResultsDTO dto) {
        if ( dto == null ) {
            return null;
        }

        StaffBonusResultsDTO staffBonusResultsDTO = new StaffBonusResultsDTO();

        // Copies the same scalar fields as toStaffResultsDTO but no lists, and it sets no total
        // EKW equivalents.
        staffBonusResultsDTO.setStaffId( dto.getPackingSessionId() );
        if ( dto.getTotalScannedCount() != null ) {
            staffBonusResultsDTO.setStaffScannedCount( dto.getTotalScannedCount().doubleValue() );
        }
        staffBonusResultsDTO.setStaffScannedBonusCents( dto.getScannedBonusCents() );
        staffBonusResultsDTO.setStaffScannedBonusEKW( dto.getScannedBonusEkw() );
        staffBonusResultsDTO.setStaffScannedEkwEquivalent( dto.getScannedEkwEquivalent() );
        if ( dto.getTotalWeighedCount() != null ) {
            staffBonusResultsDTO.setStaffWeighedCount( dto.getTotalWeighedCount().doubleValue() );
        }
        staffBonusResultsDTO.setStaffWeighedBonusCents( dto.getWeighedBonusCents() );
        staffBonusResultsDTO.setStaffWeighedBonusEKW( dto.getWeighedBonusEkw() );
        staffBonusResultsDTO.setStaffWeighedEkwEquivalent( dto.getWeighedEkwEquivalent() );
        // totalWeighedCount is widened through doubleValue and skipped when null, while
        // totalScannedCount below is passed on unchanged, including a null.
        if ( dto.getTotalWeighedCount() != null ) {
            staffBonusResultsDTO.setTotalWeighedCount( dto.getTotalWeighedCount().doubleValue() );
        }
        staffBonusResultsDTO.setTotalScannedCount( dto.getTotalScannedCount() );
        staffBonusResultsDTO.setScannedUnits( dto.getScannedUnits() );
        staffBonusResultsDTO.setScannedBoxes( dto.getScannedBoxes() );
        staffBonusResultsDTO.setScannedPallets( dto.getScannedPallets() );

        // As in toStaffResultsDTO, normalizeAfter is not called here.
        return staffBonusResultsDTO;
    }

    @Override
    public ResultsDTO toResultsDTO(PackingStaffTimesheet results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        // Here the target comes straight from the timesheet's own EKW target, with no
        // bonus-structure lookup and no null check.
        resultsDTO.setTarget( results.getTargetEkw() );
        resultsDTO.setScannedUnits( results.getBarcodeTotalCount() );
        resultsDTO.setScannedBoxes( results.getBarcodeTotalBoxes() );
        resultsDTO.setScannedPallets( results.getBarcodeTotalPallets() );
        resultsDTO.setScannedBonusEkw( results.getBarcodeTotalBonusEkw() );
        resultsDTO.setScannedEkwCount( results.getBarcodeTotalEkwCount() );
        resultsDTO.setScannedEkwEquivalent( results.getBarcodeTotalEkwEquivalent() );
        resultsDTO.setScannedBonusCents( results.getBarcodeTotalBonusCents() );
        resultsDTO.setWeighedUnits( results.getScaleTotalCount() );
        resultsDTO.setWeighedBoxes( results.getScaleTotalBoxes() );
        resultsDTO.setWeighedPallets( results.getScaleTotalPallets() );
        resultsDTO.setWeighedBonusEkw( results.getScaleTotalBonusEkw() );
        resultsDTO.setWeighedEkwCount( results.getScaleTotalEkwCount() );
        resultsDTO.setWeighedEkwEquivalent( results.getScaleTotalEkwEquivalent() );
        resultsDTO.setWeighedBonusCents( results.getScaleTotalBonusCents() );
        resultsDTO.setTotalWasteCount( (int) results.getWasteTotalCount() );
        resultsDTO.setTotalWasteWeight( results.getWasteTotalKg() );
        resultsDTO.setWastePercentageScale( results.getScaleWastePercentage() );
        resultsDTO.setWastePercentageBarcode( results.getBarcodeWastePercentage() );
        // Unlike the session overload, both first-transaction times pass through dateTimeMappings
        // before they are stored.
        resultsDTO.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );
        resultsDTO.setTimeOfFirstScannedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstScannedTransaction()) );
        resultsDTO.setWeightPercentageScale( results.getScaleWastePercentage() );
        resultsDTO.setWeightPercentageBarcode( results.getBarcodeWastePercentage() );
        // The scanned total is stored without a cast, while the weighed total on the next line is
        // narrowed to int.
        resultsDTO.setTotalScannedCount( results.getTotalScannedCount() );
        resultsDTO.setTotalWeighedCount( (int) results.getTotalWeighedCount() );
        resultsDTO.setTotalScannedWeight( results.getTotalScannedWeight() );
        resultsDTO.setTotalWeighedWeight( results.getTotalWeighedWeight() );

        normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    @Override
    public ResultsDTO toResultsDTO(BarcodeTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        // Fills only the scanned fields, the target and the first-transaction times; weighed and
        // waste fields keep the values a new ResultsDTO starts with.
        resultsDTO.setScannedUnits( results.getUnitCount() );
        resultsDTO.setScannedBoxes( results.getScannedBoxes() );
        resultsDTO.setScannedPallets( results.getScannedPallets() );
        resultsDTO.setScannedBonusEkw( results.getScannedBonusEkw() );
        resultsDTO.setScannedEkwCount( results.getScannedEkwCount() );
        resultsDTO.setScannedEkwEquivalent( results.getScannedEkwEquivalent() );
        resultsDTO.setScannedBonusCents( results.getScannedBonusCents() );
        resultsDTO.setTimeOfFirstScannedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );
        resultsDTO.setTotalScannedCount( results.getTotalScannedCount() );
        resultsDTO.setTotalScannedWeight( results.getTotalScannedWeight() );
        resultsDTO.setTarget( results.getTarget() );
        resultsDTO.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );

        normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    @Override
    public ResultsDTO toResultsDTO(ScaleTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        // Fills only the weighed fields, target, locks and the first weighed time. Locks are set
        // only from scale totals, in this overload and in the matching update.
        resultsDTO.setWeighedUnits( results.getUnitCount() );
        resultsDTO.setWeighedBoxes( results.getWeighedBoxes() );
        resultsDTO.setWeighedPallets( results.getWeighedPallets() );
        resultsDTO.setWeighedBonusEkw( results.getWeighedBonusEkw() );
        resultsDTO.setWeighedEkwCount( results.getWeighedEkwCount() );
        resultsDTO.setWeighedEkwEquivalent( results.getWeighedEkwEquivalent() );
        resultsDTO.setWeighedBonusCents( results.getWeighedBonusCents() );
        resultsDTO.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );
        resultsDTO.setTotalWeighedCount( results.getTotalWeighedCount() );
        resultsDTO.setTotalWeighedWeight( results.getTotalWeighedWeight() );
        resultsDTO.setLocks( results.getLocks() );
        resultsDTO.setTarget( results.getTarget() );

        normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    @Override
    public ResultsDTO toResultsDTO(WasteTotalsType results) {
        if ( results == null ) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        // Waste totals fill only the waste count and weight, the target and the first weighed
        // time.
        resultsDTO.setTotalWasteCount( results.getUnitCount() );
        resultsDTO.setTotalWasteWeight( results.getTotalWasteWeight() );
        resultsDTO.setTarget( results.getTarget() );
        resultsDTO.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime( results.getTimeOfFirstWeighedTransaction() ) );

        normalizeAfter( resultsDTO );

        return resultsDTO;
    }

    @Override
    public void updateResultsDTO(ResultsDTO dto, ScaleTotalsType results) {
        // A null source returns at once, leaving dto untouched and skipping normalizeAfter. With a
        // non-null source, dto must not be null, because the first setter would then throw a
        // NullPointerException.
        if ( results == null ) {
            return;
        }

        dto.setWeighedUnits( results.getUnitCount() );
        dto.setWeighedBoxes( results.getWeighedBoxes() );
        dto.setWeighedPallets( results.getWeighedPallets() );
        dto.setWeighedBonusEkw( results.getWeighedBonusEkw() );
        dto.setWeighedEkwCount( results.getWeighedEkwCount() );
        dto.setWeighedEkwEquivalent( results.getWeighedEkwEquivalent() );
        dto.setWeighedBonusCents( results.getWeighedBonusCents() );
        dto.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );
        dto.setTotalWeighedCount( results.getTotalWeighedCount() );
        dto.setTotalWeighedWeight( results.getTotalWeighedWeight() );
        dto.setLocks( results.getLocks() );
        // Every update overload overwrites target, so the last call decides it: updating with
        // scale totals and then barcode totals leaves the barcode target in the DTO.
        dto.setTarget( results.getTarget() );

        // Runs again after each merge, so the DTO is normalized once per update call and not only
        // after the final one.
        normalizeAfter( dto );
    }

    @Override
    public void updateResultsDTO(ResultsDTO dto, BarcodeTotalsType results) {
        if ( results == null ) {
            // The same null rules as the scale update apply: a null source leaves dto unchanged,
            // and a null dto with a non-null source throws.
            return;
        }

        // Only the scanned fields, target and first scanned time are written, so weighed values
        // set by an earlier scale update survive.
        dto.setScannedUnits( results.getUnitCount() );
        dto.setScannedBoxes( results.getScannedBoxes() );
        dto.setScannedPallets( results.getScannedPallets() );
        dto.setScannedBonusEkw( results.getScannedBonusEkw() );
        dto.setScannedEkwCount( results.getScannedEkwCount() );
        dto.setScannedEkwEquivalent( results.getScannedEkwEquivalent() );
        dto.setScannedBonusCents( results.getScannedBonusCents() );
        dto.setTimeOfFirstScannedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );
        dto.setTotalScannedCount( results.getTotalScannedCount() );
        dto.setTotalScannedWeight( results.getTotalScannedWeight() );
        dto.setTarget( results.getTarget() );

        normalizeAfter( dto );
    }

    @Override
    public void updateResultsDTO(ResultsDTO dto, WasteTotalsType results) {
        // The same null rules apply: a null source returns at once, and a null dto with a non-null
        // source throws.
        if ( results == null ) {
            return;
        }

        dto.setTotalWasteCount( results.getUnitCount() );
        dto.setTotalWasteWeight( results.getTotalWasteWeight() );
        dto.setTarget( results.getTarget() );
        // This also overwrites timeOfFirstWeighedTransaction, so running the waste update after
        // the scale update replaces the scale time with the waste time.
        dto.setTimeOfFirstWeighedTransaction( dateTimeMappings.toLocalDateTime(results.getTimeOfFirstWeighedTransaction()) );

        normalizeAfter( dto );
    }

    /**
     * Walks from the session to its bonus structure and returns null when the structure is
     * missing, which lets the caller skip setting target. The session itself must be non-null, and
     * its only caller checks that first.
     */
    private Integer resultsBonusStructureNumberOfUnitsOfTargetReachEKW(PackingSession<?> packingSession) {
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        if ( bonusStructure == null ) {
            return null;
        }
        return bonusStructure.getNumberOfUnitsOfTargetReachEKW();
    }
}
