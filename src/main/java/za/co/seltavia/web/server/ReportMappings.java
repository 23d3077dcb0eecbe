/*
 * Turns a packing session, its staff timesheets and the known pack instructions into a nested
 * report: a "Scale" node and then a "Barcode" node, each holding one entry per pack instruction
 * that breaks down into lines, stations, staff and single timesheets. toSessionReportDTO is the
 * entry point; it copies the session times and config, builds both nodes through
 * buildLinesForType, and finally flattens the finished tree into one row per timesheet with
 * flattenSeasonRows. Report values start from newReportWithDefaults, so sums begin at zero, and
 * station, line and staff aggregates grow field by field through addInto. The flattening depends
 * on the nesting order the builders produce, because station waste lands on the first row met for
 * each station.
 */
package za.co.seltavia.web.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.web.dto.reports.PackInstructionReportDTO;
import za.co.uweassist.web.dto.reports.ReportDTO;
import za.co.uweassist.web.dto.reports.ScaleOrBarcodeDTO;
import za.co.uweassist.web.dto.reports.SessionLineReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.reports.SessionStationReportDTO;
import za.co.uweassist.web.dto.reports.SessionStationStaffReportDTO;
import za.co.uweassist.web.dto.reports.SessionStationStaffTimesheetReportDTO;

/**
 * MapStruct generates the implementing class; every method shown has a hand-written body, either
 * as a default method or as a private helper, and the listed mappers are the ones generated code
 * may call.
 */
@Mapper(uses = {ResultsMappings.class, PackInstructionMappings.class, DateTimeMappings.class, TypeMappings.class})
public interface ReportMappings {
    // Interface fields are implicitly public, static and final, so this one instance, created
    // through MapStruct's factory, is shared by every caller.
    ReportMappings INSTANCE = Mappers.getMapper(ReportMappings.class);

    // Builds top-level session report including pack instruction level rollups and session lines per type.
    default SessionReportDTO toSessionReportDTO(PackingSession<?> session,
                                                UUID packingSessionId,
                                                @Context List<? extends PackingStaffTimesheet> timesheets,
                                                @Context za.co.uweassist.client.packshed.PackingShed<?> packingShed,
                                                @Context List<PackInstruction> availablePackInstructions) {
        // A null session yields a null report rather than an empty one, so callers must check the
        // result before use.
        if (session == null) return null;
        SessionReportDTO out = new SessionReportDTO();
        out.setId(session.getId());
        out.setSessionName(session.getReportName());
        // Each of the three session dates is converted only when present; a missing date leaves
        // the matching report time null instead of failing.
        java.time.LocalDateTime plan = session.getPlanningDate() != null ? session.getPlanningDate().toLocalDateTime() : null;
        java.time.LocalDateTime start = session.getStartDate() != null ? session.getStartDate().toLocalDateTime() : null;
        java.time.LocalDateTime end = session.getEndDate() != null ? session.getEndDate().toLocalDateTime() : null;
        out.setSessionPlanTime(plan);
        out.setSessionStartTime(start);
        out.setSessionEndTime(end);
        // The bonus structure is passed into the report as it is; buildLinesForType later reads
        // the same structure for its target reach.
        out.setConfig(session.getBonusStructure());
        // use the packing shed default config if available, otherwise an empty config
        try {
            // Any exception while reading or converting the shed default is caught and replaced by
            // an empty DashboardConfigDTO, so a bad default config does not stop the rest of the
            // report from being built.
            if (packingShed != null && packingShed.getDefaultConfig() != null) {
                out.setDashboardConfig(za.co.seltavia.web.server.TypeMappings.INSTANCE.toConfigDTO(packingShed.getDefaultConfig()));
            } else {
                out.setDashboardConfig(new za.co.uweassist.web.dto.DashboardConfigDTO());
            }
        } catch (Exception ignore) {
            out.setDashboardConfig(new za.co.uweassist.web.dto.DashboardConfigDTO());
        }
        // The Scale node is added before the Barcode node; flattenSeasonRows walks this list in
        // order, so Scale rows receive the lower row ids.
        java.util.List<ScaleOrBarcodeDTO> sobList = new java.util.ArrayList<>(2);
        sobList.add(buildScaleNode(session, availablePackInstructions, timesheets));
        sobList.add(buildBarcodeNode(session, availablePackInstructions, timesheets));
        out.setScaleOrBarcode(sobList);
        // Build flattened season-compatible rows (one row per timesheet) with staff + station computations
        var rows = flattenSeasonRows(out);
        out.setSeasonRows(rows);
        return out;
    }

    /**
     * Flatten SessionReportDTO into season-compatible rows (one row per timesheet).
     * All stations with at least one staff member are included (even zeros). If a station has no staff, no rows.
     */
    default java.util.List<za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO> flattenSeasonRows(SessionReportDTO dto) {
        java.util.List<za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO> out = new java.util.ArrayList<>();
        // A null report or a report without type nodes gives an empty, mutable list rather than
        // null.
        if (dto == null || dto.getScaleOrBarcode() == null) return out;
        // A missing session name becomes an empty string on every row.
        String sessionName = dto.getSessionName() != null ? dto.getSessionName() : "";
        // A one-element array holds the running row counter; it is declared outside all loops so
        // ids keep counting across types, pack instructions and lines instead of restarting.
        int[] rid = new int[]{0};
        // Declared outside every loop, so a station that already received its waste under one pack
        // instruction or line gets zeros under all later ones; only Scale rows add to it.
        java.util.Set<UUID> stationsGivenWaste = new java.util.HashSet<>(); // stations whose waste a row already holds
        for (ScaleOrBarcodeDTO sob : dto.getScaleOrBarcode()) {
            if (sob == null) continue;
            // A node without an id gets an empty type, which matches neither "Scale" check, so its
            // rows carry no station waste.
            String type = sob.getId() != null ? sob.getId() : ""; // Scale or Barcode
            java.util.List<PackInstructionReportDTO> perPi = sob.getPerInstructionResults();
            if (perPi == null) continue;
            for (PackInstructionReportDTO pir : perPi) {
                java.util.List<SessionLineReportDTO> lines = pir.getSessionLineResults();
                if (lines == null) continue;
                for (SessionLineReportDTO line : lines) {
                    java.util.List<SessionStationReportDTO> stations = line.getStationResults();
                    if (stations == null) continue;
                    for (SessionStationReportDTO st : stations) {
                        java.util.List<SessionStationStaffReportDTO> staffs = st.getSessionStaffResults();
                        if (staffs == null) continue;
                        // Per-station aggregate metrics
                        int UNALLOCATED_ID = -10111;
                        // Use distinct allocated staff entries (dedupe duplicate staff rows)
                        java.util.Set<String> distinctAllocatedStaff = new java.util.LinkedHashSet<>();
                        // Counts timesheet entries of allocated staff only; for example two
                        // entries for staff "12" and one for staff "15" give 3, whatever the
                        // entries contain.
                        int entriesCountForStation = 0; // sum of timesheet entries for allocated staff
                        boolean unallocatedHasValues = false;
                        for (SessionStationStaffReportDTO staffDtoForCalc : staffs) {
                            String sn = staffDtoForCalc.getStaffNumber();
                            boolean isUnallocated = false;
                            // A number that is not an integer, such as the "N/A" that
                            // buildLinesForType writes when a timesheet has no staff number, makes
                            // parseInt throw; the exception is swallowed and the entry counts as
                            // allocated.
                            try { isUnallocated = sn != null && Integer.parseInt(sn) == UNALLOCATED_ID; } catch (Exception ignore) {}
                            java.util.List<SessionStationStaffTimesheetReportDTO> tss = staffDtoForCalc.getTimesheetEntries();
                            // A staff member without timesheet entries adds nothing to either
                            // count, and the second pass below skips them as well.
                            if (tss == null) continue;
                            for (SessionStationStaffTimesheetReportDTO tsCalc : tss) {
                                if (!isUnallocated) {
                                    entriesCountForStation++;
                                    // Blank or null staff numbers still add to the entry count but
                                    // not to the distinct staff set, and a number seen twice in
                                    // the station's staff list is kept once.
                                    if (sn != null && !sn.isBlank()) distinctAllocatedStaff.add(sn);
                                } else {
                                    // Unallocated row: only count as '+1' when it has positive count
                                    ReportDTO r = tsCalc.getResults();
                                    // Unallocated entries never add to the entry count; they only
                                    // set the flag when their result count is above zero, and a
                                    // missing result or count reads as zero.
                                    double cnt = r != null ? safe(r.getCount()) : 0;
                                    if (cnt > 0) unallocatedHasValues = true;
                                }
                            }
                        }
                        // Worked example: allocated staff "12" and "15" plus an unallocated entry
                        // with a count of 4 give 2 + 1 = 3; if the unallocated count were 0 the
                        // result would be 2.
                        int staffCountForStation = distinctAllocatedStaff.size() + (unallocatedHasValues ? 1 : 0);
                        // Station-level waste (single assignment policy)
                        double stationWasteCount = 0, stationWasteKg = 0, stationWasteEkw = 0;
                        // Station waste is read only for Scale nodes and only when the station has
                        // results; otherwise the three waste values stay at zero.
                        if ("Scale".equals(type) && st.getStationResults() != null) {
                            stationWasteCount = safe(st.getStationResults().getWasteCount());
                            stationWasteKg = safe(st.getStationResults().getWasteKg());
                            stationWasteEkw = safe(st.getStationResults().getWasteEkw()); // presently unused
                        }
                        // Station waste is written in full to the first timesheet row of the
                        // station in the report, under whichever pack instruction comes first, and
                        // zero to every later row. Summing the rows then gives the station waste
                        // exactly once. Rows must stay in this iteration order for the waste to
                        // land on the same row each time.
                        for (SessionStationStaffReportDTO staff : staffs) {
                            java.util.List<SessionStationStaffTimesheetReportDTO> timesheets = staff.getTimesheetEntries();
                            if (timesheets == null) continue;
                            for (SessionStationStaffTimesheetReportDTO ts : timesheets) {
                                za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO tsRow = new za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO();
                                // Sequential row id across all types, starting at 1
                                tsRow.setRowId(String.valueOf(++rid[0]));
                                tsRow.setSessionName(sessionName);
                                tsRow.setType(type);
                                // The pack instruction id is copied as is, while the text fields
                                // below fall back to empty strings when missing so rows carry no
                                // null names.
                                tsRow.setPackInstructionId(pir.getId());
                                tsRow.setPackInstructionName(pir.getName() != null ? pir.getName() : "");
                                tsRow.setPackInstructionFileNumber(pir.getFileNumber() != null ? pir.getFileNumber() : "");
                                tsRow.setLineName(line.getLineName() != null ? line.getLineName() : "");
                                tsRow.setStationName(st.getStationName() != null ? st.getStationName() : "");
                                // Station number is taken from the formatted station name
                                tsRow.setStationNumber(st.getStationName() != null ? st.getStationName() : "");
                                tsRow.setStaffName(staff.getStaffName() != null ? staff.getStaffName() : "");
                                tsRow.setStaffNumber(staff.getStaffNumber() != null ? staff.getStaffNumber() : "");
                                // The timesheet id is written in its string form, or as an empty
                                // string when absent.
                                tsRow.setTimesheetId(ts.getId() != null ? ts.getId().toString() : "");
                                // When the timesheet has no results copyMetrics changes nothing,
                                // so the metric fields keep whatever a new row starts with and the
                                // weighed fields below copy those values.
                                copyMetrics(ts.getResults(), tsRow);
                                // Weighed metrics (timesheet specific)
                                tsRow.setTotalWeighedCount(tsRow.getCount());
                                tsRow.setTotalWeighedWeight(tsRow.getWeight());
                                tsRow.setWeighedBoxes(tsRow.getBoxes());
                                tsRow.setWeighedPallets(tsRow.getPallets());
                                tsRow.setWeighedEkwCount(tsRow.getEkwCount());
                                tsRow.setWeighedEkwEquivalent(tsRow.getEkwEquivalent());
                                // Waste (single assignment policy)
                                if ("Scale".equals(type)) {
                                    // Set.add returns true only on the first add of a station id,
                                    // so that one row carries the full station waste; every later
                                    // row of the same station, under any pack instruction or line,
                                    // takes the zero branch.
                                    if (stationsGivenWaste.add(st.getId())) {
                                        tsRow.setTotalWasteCount(stationWasteCount);
                                        tsRow.setTotalWasteWeight(stationWasteKg); // station-level
                                        // waste % scale calculation: (kg total weighed + waste) -> waste fraction
                                        double denom = safe(tsRow.getWeight()) + stationWasteKg;
                                        double wastePct = denom == 0 ? 0 : (stationWasteKg / denom) * 100.0;
                                        tsRow.setWastePercentageScale(wastePct);
                                    } else {
                                        // Later rows of a station get zero waste and zero
                                        // percentage, keeping the station waste counted once when
                                        // rows are summed.
                                        tsRow.setTotalWasteCount(0.0); tsRow.setTotalWasteWeight(0.0); tsRow.setWastePercentageScale(0.0);
                                    }
                                } else { // Non-scale types carry no waste
                                    // Rows of the Barcode node, or of a node with any other or
                                    // empty type, get zero waste and zero percentage.
                                    tsRow.setTotalWasteCount(0.0);
                                    tsRow.setTotalWasteWeight(0.0);
                                    tsRow.setWastePercentageScale(0.0);
                                }
                                // Timing flags
                                tsRow.setTimeOfLastWeighedTransaction(tsRow.getLast());
                                // The row's last time is both published as the last weighed
                                // transaction time and tested for age below.
                                java.time.LocalDateTime last = tsRow.getLast();
                                boolean isOld = false;
                                if (last != null) {
                                    // The cutoff uses the system clock at the moment the rows are
                                    // built, so the flag reflects report time; a last time exactly
                                    // five minutes ago is not old because isBefore is strict, and
                                    // a row without a last time is not old.
                                    java.time.LocalDateTime fiveMinutesAgo = java.time.LocalDateTime.now().minusMinutes(5);
                                    isOld = last.isBefore(fiveMinutesAgo);
                                }
                                tsRow.setLastLogOld(isOld);
                                // Station summary metadata
                                tsRow.setStaffCountAtStation(staffCountForStation);
                                tsRow.setEntriesCountAtStation(entriesCountForStation);
                                tsRow.setUnallocatedHasValues(unallocatedHasValues);

                                // Rows are appended in traversal order, which is also the order of
                                // their ids.
                                out.add(tsRow);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    // Copies twenty-one fields one to one; the waste-as-EKW value and the hourly timed list are
    // not carried over. A null source or destination returns without changes.
    default void copyMetrics(ReportDTO src, za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO dst) {
        if (src == null || dst == null) return;
        dst.setCount(src.getCount());
        dst.setWeight(src.getWeight());
        dst.setUnits(src.getUnits());
        dst.setBoxes(src.getBoxes());
        dst.setPallets(src.getPallets());
        dst.setLocks(src.getLocks());
        dst.setEkwCount(src.getEkwCount());
        dst.setEkwEquivalent(src.getEkwEquivalent());
        dst.setBonusEkw(src.getBonusEkw());
        dst.setBonusEkwCents(src.getBonusEkwCents());
        dst.setTargetKg(src.getTargetKg());
        dst.setTargetEkw(src.getTargetEkw());
        dst.setWasteCount(src.getWasteCount());
        dst.setWasteKg(src.getWasteKg());
        dst.setWasteEkw(src.getWasteEkw());
        dst.setPackedUnderTargetEkw(src.getPackedUnderTargetEkw());
        dst.setPackedBonusEkw(src.getPackedBonusEkw());
        dst.setAverageEkw(src.getAverageEkw());
        dst.setAverageWaste(src.getAverageWaste());
        dst.setFirst(src.getFirst());
        dst.setLast(src.getLast());
    }

    // Lists pack instructions in two phases: first every supplied pack instruction in list order,
    // even one without scale results, which then gets a zeroed report; then any further ids found
    // only in the session's scale results, in that map's iteration order. The handled set keeps
    // the second phase from adding an id the first phase already added.
    private ScaleOrBarcodeDTO buildScaleNode(PackingSession<?> session, List<PackInstruction> availablePackInstructions, List<? extends PackingStaffTimesheet> timesheets) {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Scale");
        ReportDTO totals = buildScaleSessionReport(session);
        sob.setSessionResults(totals);
        List<PackInstructionReportDTO> pirList = new ArrayList<>();
        java.util.Set<UUID> handled = new java.util.LinkedHashSet<>();
        if (availablePackInstructions != null && !availablePackInstructions.isEmpty()) {
            for (PackInstruction pi : availablePackInstructions) {
                UUID piId = pi.getId();
                // A session without a scale results map gives a null value here, which the scale
                // overloads turn into an all-zero report.
                za.co.uweassist.client.session.totals.ScaleTotalsType val = session.getScaleResults() != null ? session.getScaleResults().get(piId) : null;
                pirList.add(toPackInstructionReportWithLinesScale(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // A null scale results map skips the extra ids here, as buildScaleSessionReport above
        // treats it as no results.
        if (session.getScaleResults() != null) {
            for (Map.Entry<UUID, za.co.uweassist.client.session.totals.ScaleTotalsType> e : session.getScaleResults().entrySet()) {
                UUID piId = e.getKey(); if (handled.contains(piId)) continue;
                za.co.uweassist.client.session.totals.ScaleTotalsType val = e.getValue();
                pirList.add(toPackInstructionReportWithLinesScale(session, piId, availablePackInstructions, val, timesheets));
            }
        }
        sob.setPerInstructionResults(pirList);
        return sob;
    }

    // Mirrors buildScaleNode for barcode results: supplied pack instructions first in list order,
    // then ids present only in the session's barcode results, with the handled set keeping the
    // second phase from repeating an id.
    private ScaleOrBarcodeDTO buildBarcodeNode(PackingSession<?> session, List<PackInstruction> availablePackInstructions, List<? extends PackingStaffTimesheet> timesheets) {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Barcode");
        ReportDTO totals = buildBarcodeSessionReport(session);
        sob.setSessionResults(totals);
        List<PackInstructionReportDTO> pirList = new ArrayList<>();
        java.util.Set<UUID> handled = new java.util.LinkedHashSet<>();
        if (availablePackInstructions != null && !availablePackInstructions.isEmpty()) {
            for (PackInstruction pi : availablePackInstructions) {
                UUID piId = pi.getId();
                za.co.uweassist.client.session.totals.BarcodeTotalsType val = session.getBarcodeResults() != null ? session.getBarcodeResults().get(piId) : null;
                pirList.add(toPackInstructionReportWithLinesBarcode(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // A null barcode results map skips the extra ids, matching buildBarcodeSessionReport,
        // which treats it as empty.
        if (session.getBarcodeResults() != null) {
            for (Map.Entry<UUID, za.co.uweassist.client.session.totals.BarcodeTotalsType> e : session.getBarcodeResults().entrySet()) {
                UUID piId = e.getKey(); if (handled.contains(piId)) continue;
                za.co.uweassist.client.session.totals.BarcodeTotalsType val = e.getValue();
                pirList.add(toPackInstructionReportWithLinesBarcode(session, piId, availablePackInstructions, val, timesheets));
            }
        }
        sob.setPerInstructionResults(pirList);
        return sob;
    }

    @SuppressWarnings("unused")
    private ScaleOrBarcodeDTO buildWasteNode(PackingSession<?> session, List<PackInstruction> availablePackInstructions, List<? extends PackingStaffTimesheet> timesheets) {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Waste");
        ReportDTO totals = buildWasteSessionReport(session);
        sob.setSessionResults(totals);
        List<PackInstructionReportDTO> pirList = new ArrayList<>();
        UUID wastePiId = UUID.fromString("00000000-0000-0000-0000-000000000000");
        za.co.uweassist.client.session.totals.WasteTotalsType wt = session.getWasteResult();
        ReportDTO r = newReportWithDefaults();
        if (wt != null) {
            r.setCount((double) wt.getTotalWasteCount());
            r.setWeight(wt.getTotalWasteWeight());
            r.setEkwCount(wt.getWasteEkwCount());
            r.setEkwEquivalent(wt.getUnitWeighedKgEkwEquivalent());
            java.time.LocalDateTime first = wt.getTimeOfFirstWeighedTransaction() != null ? wt.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
            java.time.LocalDateTime last = wt.getTimeOfLastWeighedTransaction() != null ? wt.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
            r.setFirst(first); r.setLast(last);
        }
        PackInstructionReportDTO pir = new PackInstructionReportDTO();
        pir.setId(wastePiId); pir.setName("Waste"); pir.setDescription("Waste"); pir.setFileNumber("0"); pir.setDeleted(false); pir.setUnitsPerPallet(0); pir.setUnitsPerBox(0); pir.setCentsBonusPerStaffMember(0.0);
        pir.setResults(r);
        pir.setSessionLineResults(buildLinesForType(session, wastePiId, "Waste", timesheets));
        pirList.add(pir);
        sob.setPerInstructionResults(pirList);
        return sob;
    }

    // Every numeric field starts at 0.0 and the timed list is empty and mutable, so running sums
    // and addInto start from zero and later code can append hourly entries; first and last stay
    // null.
    private ReportDTO newReportWithDefaults() {
        ReportDTO r = new ReportDTO();
        r.setCount(0.0); r.setWeight(0.0); r.setUnits(0.0); r.setBoxes(0.0); r.setPallets(0.0); r.setLocks(0.0);
        r.setEkwCount(0.0); r.setEkwEquivalent(0.0); r.setBonusEkw(0.0); r.setBonusEkwCents(0.0);
        r.setTargetKg(0.0); r.setTargetEkw(0.0); r.setWasteCount(0.0); r.setWasteKg(0.0); r.setWasteEkw(0.0);
        r.setPackedUnderTargetEkw(0.0); r.setPackedBonusEkw(0.0); r.setWasteAsEkw(0.0); r.setAverageEkw(0.0); r.setAverageWaste(0.0);
        r.setTimed(new ArrayList<>());
        return r;
    }

    // Fills the session-wide Scale totals from the session getters, derives locks and the hourly
    // buckets from the per-instruction scale results, and returns the hourly entries in time
    // order.
    private ReportDTO buildScaleSessionReport(PackingSession<?> session) {
        ReportDTO r = newReportWithDefaults();
        r.setCount((double) session.getScaleTotalCount());
        r.setWeight(session.getScaleTotalKg());
        // Units is filled with the same session total count as count.
        r.setUnits((double) session.getScaleTotalCount());
        r.setBoxes(session.getScaleTotalBoxes());
        r.setPallets(session.getScaleTotalPallets());
        // Locks are summed across all pack instructions, because the session exposes no total for
        // them.
        // A null scale results map counts as no results.
        java.util.Map<UUID, za.co.uweassist.client.session.totals.ScaleTotalsType> scaleResults = session.getScaleResults() != null ? session.getScaleResults() : java.util.Collections.emptyMap();
        // For example pack instructions with 2 and 3 locks give 5; the loop needs every value in
        // the map to be non-null.
        double locks = 0.0; for (za.co.uweassist.client.session.totals.ScaleTotalsType st : scaleResults.values()) locks += st.getLocks();
        r.setLocks(locks);
        r.setEkwCount(session.getScaleTotalEkwCount());
        r.setEkwEquivalent(session.getScaleTotalEkwEquivalent());
        r.setBonusEkw(session.getScaleTotalBonusEkw());
        r.setBonusEkwCents(session.getScaleTotalBonusCents());
        r.setTargetKg(session.getTargetKg());
        r.setTargetEkw(session.getTargetEkw());
        // The first weighed time is used as the session returns it, while the last is converted
        // with toLocalDateTime and stays null when absent.
        java.time.LocalDateTime first = session.getTimeOfFirstWeighedTransaction();
        java.time.LocalDateTime last = session.getTimeOfLastWeighedTransaction() != null ? session.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        // Hours are keyed by local date-time in a TreeMap, so entries from different pack
        // instructions for the same hour merge and the timed list comes out in ascending time
        // order; for example 5 weighed at 10:00 under one pack instruction and 3 at 10:00 under
        // another give one 10:00 entry with a count of 8.
        java.util.TreeMap<java.time.LocalDateTime, ReportDTO> perHour = new java.util.TreeMap<>();
        for (za.co.uweassist.client.session.totals.ScaleTotalsType st : scaleResults.values()) {
            // Each scale totals value must supply a per-hour map; the offset of each hour key is
            // dropped, so keys with the same local time but different offsets fall into one
            // bucket.
            for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.ScaleTotalsType> e : st.getPerHourTotals().entrySet()) {
                java.time.LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                za.co.uweassist.client.session.totals.ScaleTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalWeighedCount());
                trr.setWeight(trr.getWeight() + ph.getTotalWeighedWeight());
                trr.setUnits(trr.getUnits() + ph.getWeighedUnits());
                trr.setBoxes(trr.getBoxes() + ph.getWeighedBoxes());
                trr.setPallets(trr.getPallets() + ph.getWeighedPallets());
                trr.setLocks(trr.getLocks() + ph.getLocks());
                trr.setEkwCount(trr.getEkwCount() + ph.getWeighedEkwCount());
                trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getWeighedEkwEquivalent());
                trr.setBonusEkw(trr.getBonusEkw() + ph.getWeighedBonusEkw());
                trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getWeighedBonusCents());
            }
        }
        // Entries are copied out in TreeMap order, appending to the timed list created by
        // newReportWithDefaults.
        for (Map.Entry<java.time.LocalDateTime, ReportDTO> e : perHour.entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey()); tr.setTimeResult(e.getValue()); r.getTimed().add(tr);
        }
        return r;
    }

    // Same shape as buildScaleSessionReport but built from the scanned totals and scanned
    // transaction times; barcode totals carry no locks, so locks stay zero.
    private ReportDTO buildBarcodeSessionReport(PackingSession<?> session) {
        ReportDTO r = newReportWithDefaults();
        r.setCount((double) session.getBarcodeTotalCount());
        r.setWeight(session.getBarcodeTotalKg());
        // Units again repeats the barcode total count.
        r.setUnits((double) session.getBarcodeTotalCount());
        r.setBoxes(session.getBarcodeTotalBoxes());
        r.setPallets(session.getBarcodeTotalPallets());
        r.setEkwCount(session.getBarcodeTotalEkwCount());
        r.setEkwEquivalent(session.getBarcodeTotalEkwEquivalent());
        r.setBonusEkw(session.getBarcodeTotalBonusEkw());
        r.setBonusEkwCents(session.getBarcodeTotalBonusCents());
        r.setTargetKg(session.getTargetKg());
        r.setTargetEkw(session.getTargetEkw());
        java.time.LocalDateTime first = session.getTimeOfFirstScannedTransaction();
        java.time.LocalDateTime last = session.getTimeOfLastScannedTransaction() != null ? session.getTimeOfLastScannedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        java.util.TreeMap<java.time.LocalDateTime, ReportDTO> perHour = new java.util.TreeMap<>();
        // A null barcode results map counts as no results.
        java.util.Map<UUID, za.co.uweassist.client.session.totals.BarcodeTotalsType> barcodeResults = session.getBarcodeResults() != null ? session.getBarcodeResults() : java.util.Collections.emptyMap();
        // Hourly barcode buckets merge across pack instructions by local hour exactly as in the
        // scale version, and each barcode totals value must supply a per-hour map.
        for (za.co.uweassist.client.session.totals.BarcodeTotalsType bt : barcodeResults.values()) {
            for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.BarcodeTotalsType> e : bt.getPerHourTotals().entrySet()) {
                java.time.LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                za.co.uweassist.client.session.totals.BarcodeTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalScannedCount());
                trr.setWeight(trr.getWeight() + ph.getTotalScannedWeight());
                trr.setUnits(trr.getUnits() + ph.getScannedUnits());
                trr.setBoxes(trr.getBoxes() + ph.getScannedBoxes());
                trr.setPallets(trr.getPallets() + ph.getScannedPallets());
                trr.setEkwCount(trr.getEkwCount() + ph.getScannedEkwCount());
                trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getScannedEkwEquivalent());
                trr.setBonusEkw(trr.getBonusEkw() + ph.getScannedBonusEkw());
                trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getScannedBonusCents());
            }
        }
        for (Map.Entry<java.time.LocalDateTime, ReportDTO> e : perHour.entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey()); tr.setTimeResult(e.getValue()); r.getTimed().add(tr);
        }
        return r;
    }

    private ReportDTO buildWasteSessionReport(PackingSession<?> session) {
        ReportDTO r = newReportWithDefaults();
        r.setCount(session.getWasteTotalCount());
        r.setWeight(session.getWasteTotalKg());
        za.co.uweassist.client.session.totals.WasteTotalsType wt = session.getWasteResult();
        if (wt != null) {
            r.setEkwCount(wt.getWasteEkwCount());
            r.setEkwEquivalent(wt.getUnitWeighedKgEkwEquivalent());
        }
        java.time.LocalDateTime first = session.getTimeOfFirstWeighedTransaction();
        java.time.LocalDateTime last = session.getTimeOfLastWeighedTransaction() != null ? session.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        java.util.TreeMap<java.time.LocalDateTime, ReportDTO> perHour = new java.util.TreeMap<>();
        for (za.co.uweassist.client.session.totals.WasteTotalsType wt2 : session.getWasteResults().values()) {
            for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.WasteTotalsType> e : wt2.getPerHourTotals().entrySet()) {
                java.time.LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                za.co.uweassist.client.session.totals.WasteTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalWasteCount());
                trr.setWeight(trr.getWeight() + ph.getTotalWasteWeight());
            }
        }
        for (Map.Entry<java.time.LocalDateTime, ReportDTO> e : perHour.entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey()); tr.setTimeResult(e.getValue()); r.getTimed().add(tr);
        }
        return r;
    }

    // A null totals value gives the all-zero report from newReportWithDefaults, so pack
    // instructions or stations without scale results still show up with zeros.
    private ReportDTO reportFromScaleTotals(za.co.uweassist.client.session.totals.ScaleTotalsType totals) {
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalWeighedCount());
        r.setWeight(totals.getTotalWeighedWeight());
        r.setUnits((double) totals.getWeighedUnits());
        r.setBoxes(totals.getWeighedBoxes());
        r.setPallets(totals.getWeighedPallets());
        r.setLocks((double) totals.getLocks());
        r.setEkwCount(totals.getWeighedEkwCount());
        r.setEkwEquivalent(totals.getWeighedEkwEquivalent());
        r.setBonusEkw(totals.getWeighedBonusEkw());
        r.setBonusEkwCents(totals.getWeighedBonusCents());
        // The target is stored as the EKW target and multiplied by the totals' EKW figure to give
        // the kilogram target; for example a target of 20 with an EKW figure of 5 gives 100.
        r.setTargetEkw(totals.getTarget());
        r.setTargetKg(totals.getTarget() * totals.getEkw());
        java.time.LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        java.time.LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        // Hourly entries are appended in the per-hour map's own iteration order, without the
        // sorting the session-level builders apply, and carry no target or time fields.
        for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.ScaleTotalsType> e : totals.getPerHourTotals().entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            za.co.uweassist.client.session.totals.ScaleTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalWeighedCount());
            trr.setWeight(ph.getTotalWeighedWeight());
            trr.setUnits((double) ph.getWeighedUnits());
            trr.setBoxes(ph.getWeighedBoxes());
            trr.setPallets(ph.getWeighedPallets());
            trr.setLocks((double) ph.getLocks());
            trr.setEkwCount(ph.getWeighedEkwCount());
            trr.setEkwEquivalent(ph.getWeighedEkwEquivalent());
            trr.setBonusEkw(ph.getWeighedBonusEkw());
            trr.setBonusEkwCents(ph.getWeighedBonusCents());
            tr.setTimeResult(trr); r.getTimed().add(tr);
        }
        return r;
    }

    // Barcode counterpart of reportFromScaleTotals: a null value gives zeros, the kilogram target
    // is the target times the EKW figure, and there is no locks figure.
    private ReportDTO reportFromBarcodeTotals(za.co.uweassist.client.session.totals.BarcodeTotalsType totals) {
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalScannedCount());
        r.setWeight(totals.getTotalScannedWeight());
        r.setUnits((double) totals.getScannedUnits());
        r.setBoxes(totals.getScannedBoxes());
        r.setPallets(totals.getScannedPallets());
        r.setEkwCount(totals.getScannedEkwCount());
        r.setEkwEquivalent(totals.getScannedEkwEquivalent());
        r.setBonusEkw(totals.getScannedBonusEkw());
        r.setBonusEkwCents(totals.getScannedBonusCents());
        r.setTargetEkw(totals.getTarget());
        r.setTargetKg(totals.getTarget() * totals.getEkw());
        java.time.LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        java.time.LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        // Hourly entries follow the same ordering rule as in the scale version.
        for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.BarcodeTotalsType> e : totals.getPerHourTotals().entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            za.co.uweassist.client.session.totals.BarcodeTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalScannedCount());
            trr.setWeight(ph.getTotalScannedWeight());
            trr.setUnits((double) ph.getScannedUnits());
            trr.setBoxes(ph.getScannedBoxes());
            trr.setPallets(ph.getScannedPallets());
            trr.setEkwCount(ph.getScannedEkwCount());
            trr.setEkwEquivalent(ph.getScannedEkwEquivalent());
            trr.setBonusEkw(ph.getScannedBonusEkw());
            trr.setBonusEkwCents(ph.getScannedBonusCents());
            tr.setTimeResult(trr); r.getTimed().add(tr);
        }
        return r;
    }

    // Waste counterpart: a null totals value gives zeros; only count, weight, the two EKW figures,
    // the times and the hourly count and weight are filled.
    private ReportDTO reportFromWasteTotals(za.co.uweassist.client.session.totals.WasteTotalsType totals) {
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalWasteCount());
        r.setWeight(totals.getTotalWasteWeight());
        r.setEkwCount(totals.getWasteEkwCount());
        r.setEkwEquivalent(totals.getUnitWeighedKgEkwEquivalent());
        java.time.LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        java.time.LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first); r.setLast(last);
        for (Map.Entry<java.time.OffsetDateTime, za.co.uweassist.client.session.totals.WasteTotalsType> e : totals.getPerHourTotals().entrySet()) {
            za.co.uweassist.web.dto.reports.TimeReportDTO tr = new za.co.uweassist.web.dto.reports.TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            za.co.uweassist.client.session.totals.WasteTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalWasteCount()); trr.setWeight(ph.getTotalWasteWeight()); tr.setTimeResult(trr); r.getTimed().add(tr);
        }
        return r;
    }

    // A null report is left alone; a pack instruction that was not found gets empty strings and
    // zeros, so the report fields are set either way.
    private void populatePackInstructionFields(PackInstructionReportDTO pir, PackInstruction pi) {
        if (pir == null) return;
        if (pi == null) {
            pir.setName(""); pir.setFileNumber(""); pir.setDeleted(false); pir.setDescription(""); pir.setUnitsPerPallet(0); pir.setUnitsPerBox(0); pir.setCentsBonusPerStaffMember(0.0); return;
        }
        pir.setName(pi.getName() != null ? pi.getName() : "");
        // The file number is turned into its string form; a null file number becomes an empty
        // string.
        pir.setFileNumber(pi.getFileNumber() != null ? String.valueOf(pi.getFileNumber()) : "");
        pir.setDeleted(pi.isDeleted());
        pir.setDescription(pi.getDescription() != null ? pi.getDescription() : "");
        pir.setUnitsPerPallet(pi.getUnitsPerPallet());
        pir.setUnitsPerBox(pi.getUnitsPerBox());
        pir.setCentsBonusPerStaffMember(pi.getCentsBonusPerStaffMember());
    }

    // Fallback carrying only a unit count
    private PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId, List<PackInstruction> availablePackInstructions, int unitCount) {
        PackInstructionReportDTO pir = new PackInstructionReportDTO(); pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId); populatePackInstructionFields(pir, pi);
        ReportDTO r = newReportWithDefaults(); r.setCount((double) unitCount); pir.setResults(r); pir.setSessionLineResults(java.util.Collections.emptyList()); return pir;
    }

    // The empty line results are a placeholder that the WithLines variants replace straight after.
    private PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId, List<PackInstruction> availablePackInstructions, za.co.uweassist.client.session.totals.ScaleTotalsType totals) {
        PackInstructionReportDTO pir = new PackInstructionReportDTO(); pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId); populatePackInstructionFields(pir, pi);
        ReportDTO r = reportFromScaleTotals(totals); pir.setResults(r); pir.setSessionLineResults(java.util.Collections.emptyList()); return pir;
    }

    // Barcode overload, built the same way from barcode totals.
    private PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId, List<PackInstruction> availablePackInstructions, za.co.uweassist.client.session.totals.BarcodeTotalsType totals) {
        PackInstructionReportDTO pir = new PackInstructionReportDTO(); pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId); populatePackInstructionFields(pir, pi);
        ReportDTO r = reportFromBarcodeTotals(totals); pir.setResults(r); pir.setSessionLineResults(java.util.Collections.emptyList()); return pir;
    }

    // The totals parameter is declared as the scale type, so even a null value resolves to the
    // scale overload of toPackInstructionReport.
    private PackInstructionReportDTO toPackInstructionReportWithLinesScale(PackingSession<?> session, UUID packInstructionId, List<PackInstruction> availablePackInstructions, za.co.uweassist.client.session.totals.ScaleTotalsType totals, List<? extends PackingStaffTimesheet> timesheets) {
        PackInstructionReportDTO pir = toPackInstructionReport(packInstructionId, availablePackInstructions, totals);
        List<SessionLineReportDTO> lines = buildLinesForType(session, packInstructionId, "Scale", timesheets);
        pir.setSessionLineResults(lines); return pir;
    }
    // Barcode counterpart: the barcode-typed parameter picks the barcode overload, including for
    // null.
    private PackInstructionReportDTO toPackInstructionReportWithLinesBarcode(PackingSession<?> session, UUID packInstructionId, List<PackInstruction> availablePackInstructions, za.co.uweassist.client.session.totals.BarcodeTotalsType totals, List<? extends PackingStaffTimesheet> timesheets) {
        PackInstructionReportDTO pir = toPackInstructionReport(packInstructionId, availablePackInstructions, totals);
        List<SessionLineReportDTO> lines = buildLinesForType(session, packInstructionId, "Barcode", timesheets);
        pir.setSessionLineResults(lines); return pir;
    }

    // Builds per-line, per-station and per-staff results for one pack instruction and type
    private List<SessionLineReportDTO> buildLinesForType(PackingSession<?> session, UUID packInstructionId, String type, List<? extends PackingStaffTimesheet> timesheets) {
        List<SessionLineReportDTO> lineDtos = new ArrayList<>();
        // A null session gives an empty list.
        if (session == null) return lineDtos;
        for (za.co.uweassist.client.session.SessionLine line : session.getLines()) {
            SessionLineReportDTO lineDto = new SessionLineReportDTO();
            lineDto.setId(line.getId());
            lineDto.setLineName(line.getName());
            List<SessionStationReportDTO> stationDtos = new ArrayList<>();
            ReportDTO lineAgg = newReportWithDefaults();
            double sumEkwForAvg = 0.0; int stationsWithProd = 0; double sumWasteForAvg = 0.0; int stationsWithWaste = 0;
            // Determine waste presentation mode
            boolean wasteAsEkwMode = session != null && session.getBonusStructure() != null && session.getBonusStructure().isWasteAsEKW();
            double targetReachEkw = (session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0) ? session.getBonusStructure().getTargetReachEKW() : 4.5;
            // Stations come in the iteration order of the line's stations map; that order decides
            // row order in flattenSeasonRows and therefore which row receives the station waste.
            for (za.co.uweassist.client.graders.Station<?> station : line.getStationsMap().values()) {
                SessionStationReportDTO stationDto = new SessionStationReportDTO();
                stationDto.setId(station.getId());
                stationDto.setStationName(station.getStationNumberFormatted());
                ReportDTO stationResults;
                if ("Scale".equals(type)) {
                    // The station's scale results map must be present; a missing entry for this
                    // pack instruction gives a zero report.
                    za.co.uweassist.client.session.totals.ScaleTotalsType st = station.getScaleResults().get(packInstructionId);
                    stationResults = reportFromScaleTotals(st);
                    double target=safe(stationResults.getTargetEkw());
                    double ekw=safe(stationResults.getEkwCount());
                    // The EKW count is split at the target: with an EKW count of 6 and a target of
                    // 4, 4 is under target and 2 is bonus; with 3 against 4, 3 is under target and
                    // the bonus is 0.
                    stationResults.setPackedUnderTargetEkw(Math.min(ekw, target));
                    stationResults.setPackedBonusEkw(Math.max(ekw - target, 0));
                } else if ("Barcode".equals(type)) {
                    // Barcode stations are split the same way against their own target.
                    za.co.uweassist.client.session.totals.BarcodeTotalsType bt = station.getBarcodeResults().get(packInstructionId);
                    stationResults = reportFromBarcodeTotals(bt);
                    double target=safe(stationResults.getTargetEkw());
                    double ekw=safe(stationResults.getEkwCount());
                    stationResults.setPackedUnderTargetEkw(Math.min(ekw, target));
                    stationResults.setPackedBonusEkw(Math.max(ekw - target, 0));
                } else {
                    za.co.uweassist.client.session.totals.WasteTotalsType wt = station.getWasteResult();
                    stationResults = reportFromWasteTotals(wt);
                    // Falls back to 4.5 when the session has no bonus structure or its target
                    // reach is not positive; for example 9 kg of waste with a reach of 4.5 gives
                    // 2.0.
                    double targetReach = 4.5; if (session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0) targetReach = session.getBonusStructure().getTargetReachEKW();
                    // Waste weight expressed as EKW via the target reach
                    stationResults.setWasteAsEkw(safe(stationResults.getWeight()) / targetReach);
                }
                // The station's waste totals are not split by pack instruction, so the same
                // station waste is written into the station results under every pack instruction
                // and type; flattenSeasonRows relies on this when it assigns station waste to one
                // row only.
                za.co.uweassist.client.session.totals.WasteTotalsType wt = station.getWasteResult();
                if (wt != null) {
                    double targetReach = (session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0) ? session.getBonusStructure().getTargetReachEKW() : 4.5;
                    stationResults.setWasteCount((double) wt.getTotalWasteCount());
                    stationResults.setWasteKg(wt.getTotalWasteWeight());
                    stationResults.setWasteEkw(wt.getWasteEkwCount());
                    // The same 4.5 fallback applies here; for example 6 kg of waste with a reach
                    // of 3 gives 2.0.
                    stationResults.setWasteAsEkw(safe(wt.getTotalWasteWeight())/targetReach);
                }
                stationDto.setStationResults(stationResults);
                // Last weighed and scanned times are set only when the station has them; otherwise
                // they stay unset.
                if (station.getTimeOfLastWeighedTransaction() != null) stationDto.setLastWeighedLogTime(station.getTimeOfLastWeighedTransaction().toLocalDateTime());
                if (station.getTimeOfLastScannedTransaction() != null) stationDto.setLastScannedLogTime(station.getTimeOfLastScannedTransaction().toLocalDateTime());
                // Line results are the field-by-field sum of all station results, waste fields
                // included, with the earliest first and latest last time.
                addInto(lineAgg, stationResults);
                if ("Waste".equals(type)) {
                    double wasteVal = wasteAsEkwMode ? safe(stationResults.getWasteAsEkw()) : safe(stationResults.getWeight());
                    if (wasteVal != 0) { stationsWithWaste++; sumWasteForAvg += wasteVal; }
                } else {
                    double ekw = safe(stationResults.getEkwCount()); if (ekw > 0) { stationsWithProd++; sumEkwForAvg += ekw; }
                }
                List<SessionStationStaffReportDTO> staffDtos = new ArrayList<>();
                // Without a timesheet list every station gets an empty staff list, and
                // flattenSeasonRows then makes no rows for it.
                if (timesheets != null) {
                    Map<String, List<PackingStaffTimesheet>> byStaff = new LinkedHashMap<>();
                    for (PackingStaffTimesheet ts : timesheets) {
                        // The whole timesheet list is scanned once per station; entries with
                        // another or no session id, or with no or a different station number, are
                        // skipped.
                        if (ts == null || ts.getPackingSessionId() == null || !ts.getPackingSessionId().equals(session.getId())) continue;
                        if (ts.getStationNumber()==null || !ts.getStationNumber().equals(station.getStationNumber())) continue;
                        // The group key prefers the staff number, then the trimmed lower-case
                        // name, then the timesheet id; the prefixes keep a number and a name with
                        // the same text apart, and " Ann" and "ann" without numbers fall into the
                        // one group "NAME:ann". The LinkedHashMap keeps groups in first-seen
                        // order.
                        String staffKey;
                        if (ts.getStaffMemberNumber() != null) staffKey="ID:"+ts.getStaffMemberNumber();
                        else if (ts.getPackingStaffName()!=null && !ts.getPackingStaffName().isBlank()) staffKey="NAME:"+ts.getPackingStaffName().trim().toLowerCase();
                        else staffKey="TS:"+ts.getId();
                        byStaff.computeIfAbsent(staffKey,k->new ArrayList<>()).add(ts);
                    }
                    for (Map.Entry<String,List<PackingStaffTimesheet>> e : byStaff.entrySet()) {
                        List<PackingStaffTimesheet> staffTs = e.getValue(); if (staffTs.isEmpty()) continue;
                        // Name, number and id of the staff entry all come from the group's first
                        // timesheet in list order.
                        PackingStaffTimesheet first = staffTs.get(0);
                        SessionStationStaffReportDTO staffDto = new SessionStationStaffReportDTO();
                        UUID staffUuid;
                        // UUID.nameUUIDFromBytes depends only on the key text, so the same station
                        // number with the same staff number, or with the same normalised name,
                        // gives the same id in every report; a group keyed by timesheet id reuses
                        // that timesheet's id.
                        if (first.getStaffMemberNumber()!=null) { String key = station.getStationNumber() + "|" + first.getStaffMemberNumber(); staffUuid = UUID.nameUUIDFromBytes(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
                        else if (first.getPackingStaffName()!=null && !first.getPackingStaffName().isBlank()) { String key = station.getStationNumber() + "|" + first.getPackingStaffName().trim().toLowerCase(); staffUuid = UUID.nameUUIDFromBytes(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
                        else staffUuid = first.getId();
                        staffDto.setId(staffUuid);
                        // Display name and number fall back to fixed texts when the first
                        // timesheet lacks them, even if a later timesheet in the group has a name
                        // or number.
                        String staffName = (first.getPackingStaffName()!=null && !first.getPackingStaffName().isBlank()) ? first.getPackingStaffName() : "Unknown Staff";
                        String staffNumber = (first.getStaffMemberNumber()!=null) ? String.valueOf(first.getStaffMemberNumber()) : "N/A";
                        staffDto.setStaffName(staffName); staffDto.setStaffNumber(staffNumber);
                        ReportDTO staffAgg = newReportWithDefaults();
                        List<SessionStationStaffTimesheetReportDTO> timesheetEntries = new ArrayList<>();
                        for (PackingStaffTimesheet ts : staffTs) {
                            ReportDTO tsReport;
                            // Each timesheet's own results for this pack instruction are read,
                            // with a missing entry giving zeros; the timesheet's scale or barcode
                            // results map must be present.
                            if ("Scale".equals(type)) { za.co.uweassist.client.session.totals.ScaleTotalsType st = ts.getScaleResults().get(packInstructionId); tsReport = reportFromScaleTotals(st); }
                            else if ("Barcode".equals(type)) { za.co.uweassist.client.session.totals.BarcodeTotalsType bt = ts.getBarcodeResults().get(packInstructionId); tsReport = reportFromBarcodeTotals(bt); }
                            else { za.co.uweassist.client.session.totals.WasteTotalsType tsWaste = ts.getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000")); tsReport = reportFromWasteTotals(tsWaste); }
                            // Staff totals sum the timesheet reports in list order, while each
                            // timesheet report is also kept as its own entry with its start and
                            // end times.
                            addInto(staffAgg, tsReport);
                            SessionStationStaffTimesheetReportDTO tsDto = new SessionStationStaffTimesheetReportDTO();
                            tsDto.setId(ts.getId());
                            if (ts.getStartDateTime()!=null) tsDto.setStartTime(ts.getStartDateTime().toLocalDateTime());
                            if (ts.getEndDateTime()!=null) tsDto.setEndTime(ts.getEndDateTime().toLocalDateTime());
                            tsDto.setResults(tsReport);
                            timesheetEntries.add(tsDto);
                        }
                        staffDto.setTimesheets(staffAgg);
                        staffDto.setTimesheetEntries(timesheetEntries);
                        // Staff log times are copied from the station, so all staff at one station
                        // show the same last weighed and scanned times.
                        if (station.getTimeOfLastWeighedTransaction()!=null) staffDto.setLastWeighedLogTime(station.getTimeOfLastWeighedTransaction().toLocalDateTime());
                        if (station.getTimeOfLastScannedTransaction()!=null) staffDto.setLastScannedLogTime(station.getTimeOfLastScannedTransaction().toLocalDateTime());
                        staffDtos.add(staffDto);
                    }
                }
                stationDto.setSessionStaffResults(staffDtos);
                stationDtos.add(stationDto);
            }
            // Line results are stored after every station has been added into the aggregate.
            lineDto.setStationResults(stationDtos); lineDto.setLineResults(lineAgg); lineDtos.add(lineDto);
        }
        return lineDtos;
    }

    // Adds every numeric field of add into target, reading nulls as zero, and keeps the earlier
    // first and the later last time; for example a target first of 08:00 and an added first of
    // 07:30 leave 07:30. The timed lists are not merged, and a null argument leaves target
    // unchanged.
    private void addInto(ReportDTO target, ReportDTO add) {
        if (target == null || add == null) return;
        target.setCount(safe(target.getCount()) + safe(add.getCount()));
        target.setWeight(safe(target.getWeight()) + safe(add.getWeight()));
        target.setUnits(safe(target.getUnits()) + safe(add.getUnits()));
        target.setBoxes(safe(target.getBoxes()) + safe(add.getBoxes()));
        target.setPallets(safe(target.getPallets()) + safe(add.getPallets()));
        target.setLocks(safe(target.getLocks()) + safe(add.getLocks()));
        target.setEkwCount(safe(target.getEkwCount()) + safe(add.getEkwCount()));
        target.setEkwEquivalent(safe(target.getEkwEquivalent()) + safe(add.getEkwEquivalent()));
        target.setBonusEkw(safe(target.getBonusEkw()) + safe(add.getBonusEkw()));
        target.setBonusEkwCents(safe(target.getBonusEkwCents()) + safe(add.getBonusEkwCents()));
        target.setTargetKg(safe(target.getTargetKg()) + safe(add.getTargetKg()));
        target.setTargetEkw(safe(target.getTargetEkw()) + safe(add.getTargetEkw()));
        target.setWasteCount(safe(target.getWasteCount()) + safe(add.getWasteCount()));
        target.setWasteKg(safe(target.getWasteKg()) + safe(add.getWasteKg()));
        target.setWasteEkw(safe(target.getWasteEkw()) + safe(add.getWasteEkw()));
        target.setPackedUnderTargetEkw(safe(target.getPackedUnderTargetEkw()) + safe(add.getPackedUnderTargetEkw()));
        target.setPackedBonusEkw(safe(target.getPackedBonusEkw()) + safe(add.getPackedBonusEkw()));
        target.setWasteAsEkw(safe(target.getWasteAsEkw()) + safe(add.getWasteAsEkw()));
        target.setAverageEkw(safe(target.getAverageEkw()) + safe(add.getAverageEkw()));
        target.setAverageWaste(safe(target.getAverageWaste()) + safe(add.getAverageWaste()));
        // When target has no first time yet it takes add's value, which may itself be null; the
        // same holds for last below.
        if (target.getFirst() == null || (add.getFirst()!=null && add.getFirst().isBefore(target.getFirst()))) target.setFirst(add.getFirst());
        if (target.getLast() == null || (add.getLast()!=null && add.getLast().isAfter(target.getLast()))) target.setLast(add.getLast());
    }

    // Unboxes a possibly null Double, reading null as 0.0, so sums and comparisons need no null
    // checks of their own.
    private double safe(Double d) { return d == null ? 0.0 : d; }

    // Linear search returning the first pack instruction whose id matches; a null list, a null id
    // or no match gives null, which populatePackInstructionFields turns into blank fields.
    private PackInstruction findPackInstruction(List<PackInstruction> list, UUID id) {
        if (list == null || id == null) return null;
        for (PackInstruction pi : list) if (id.equals(pi.getId())) return pi;
        return null;
    }
}
