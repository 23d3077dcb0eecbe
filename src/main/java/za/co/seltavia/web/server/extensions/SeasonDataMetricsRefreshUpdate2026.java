/*
 * Rebuilds the stored season report for the system's configured packing shed, but only when the
 * stored report lacks any of the comparison metrics that needsRefresh checks for. The update
 * resolves the GraderSystem and its token and makes sure the SeasonData classification and
 * resource type exist. It then loads the farm and shed and checks the current season data. When a
 * rebuild is needed, it derives one session report per packing session from metadata, timesheets
 * and the farm's pack instructions. It stores the result, updates the shed and refreshes the farm
 * cache. The season year comes from the newest dated session, mapped through fixed month windows.
 */
package za.co.seltavia.web.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.ReportMappings;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.server.dbfields.PackshedClassifications;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.ReportDTO;
import za.co.uweassist.web.dto.reports.ScaleOrBarcodeDTO;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * One-shot SortedUpdate to rebuild season data metrics for existing uwe-web seasons.
 */
@SortedUpdate(sortOrder = 1005, taskCount = 1, force = false)
@Log4j2
public class SeasonDataMetricsRefreshUpdate2026 implements ISystemUpdate, IUWESystem {

    /**
     * Season labels that resolveSeasonYearFromDate can return; dates outside both windows below
     * may also yield their own calendar year.
     */
    private static final int SEASON_2023 = 2023;
    private static final int SEASON_2025 = 2025;
    private static final int SEASON_2026 = 2026;

    /**
     * The 2023 season runs from October 2023 through July 2024, with both end months included by
     * isInRange.
     */
    private static final int SEASON_2023_START_YEAR = 2023;
    private static final int SEASON_2023_START_MONTH = 10;
    private static final int SEASON_2023_END_YEAR = 2024;
    private static final int SEASON_2023_END_MONTH = 7;

    /**
     * The 2025 season runs from August 2024 through November 2025 inclusive, starting the month
     * after the 2023 window ends, so the two windows leave no gap.
     */
    private static final int SEASON_2025_START_YEAR = 2024;
    private static final int SEASON_2025_START_MONTH = 8;
    private static final int SEASON_2025_END_YEAR = 2025;
    private static final int SEASON_2025_END_MONTH = 11;

    /**
     * Guice injects these fields, so they are null on an instance created with plain new, and
     * update would fail on its first service call.
     */
    @Inject
    private IClassificationService<?> classificationService;
    @Inject
    private IResourceItemService<?> resourceItemService;
    @Inject
    private IFarmService<?> farmService;
    @Inject
    private ISessionMetaDataService sessionMetaDataService;
    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;
    @Inject
    private IPackingSessionService<?> packingSessionService;
    @Inject
    private IPackingShedService<?> packingShedService;
    @Inject
    private ISeasonDataService seasonDataService;

    /**
     * Steps run strictly in sequence on the one Mutiny session. The classification step runs even
     * when the refresh is later skipped. Failures are only logged here and still propagate to the
     * caller, because invoke does not recover.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.info("Starting Season Data Metrics Refresh Update 2026");
        // The system and its token are fetched one after the other and paired, so that both reach
        // the next stage together.
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(token -> new Pair<>(system, token)))
                .chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID token = pair.getValue();
                    // Every skip path inside the refresh completes with a void item, so
                    // replaceWith makes all of them report TRUE just like a real rebuild.
                    return ensureSeasonDataClassification(session, system, token)
                            .chain(() -> rebuildSeasonDataIfRequired(session, system, token))
                            .replaceWith(Boolean.TRUE);
                })
                .onItem().invoke(() -> log.info("Finished Season Data Metrics Refresh Update 2026"))
                .onFailure().invoke(err -> log.error("Error in Season Data Metrics Refresh Update 2026", err));
    }

    /**
     * Creates the SeasonData classification under PackShedClassifications first, then a resource
     * item type with the same name and description. Each result is discarded; only completion or
     * failure is passed on.
     */
    private Uni<Void> ensureSeasonDataClassification(Mutiny.Session session,
                                                     ISystems<?, ?> system,
                                                     UUID token) {
        return classificationService.create(
                        session,
                        PackshedClassifications.SeasonData,
                        system,
                        PackshedClassifications.PackShedClassifications,
                        token)
                .chain(() -> resourceItemService.createType(
                        session,
                        PackshedClassifications.SeasonData.name(),
                        PackshedClassifications.SeasonData.classificationDescription(),
                        system,
                        token))
                .replaceWithVoid();
    }

    private Uni<Void> rebuildSeasonDataIfRequired(Mutiny.Session session,
                                                  ISystems<?, ?> system,
                                                  UUID token) {
        UUID farmId = getSystemFarmId();
        UUID shedId = getSystemPackingShedId();
        // A missing farm or shed ID ends the refresh as a successful no-op rather than an error.
        if (farmId == null || shedId == null) {
            log.info("System farm or packing shed ID not set; skipping SeasonData metrics refresh.");
            return Uni.createFrom().voidItem();
        }
        return farmService.getFarm(session, farmId, system, token)
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("System farm {} not found; skipping SeasonData metrics refresh", farmId);
                        return Uni.createFrom().voidItem();
                    }
                    PackingShed<?> shed = farm.getPackingShed(shedId);
                    if (shed == null) {
                        log.warn("System packing shed {} not found on farm {}; skipping SeasonData metrics refresh", shedId, farmId);
                        return Uni.createFrom().voidItem();
                    }
                    // The farm's pack instructions are copied once, and null becomes an empty
                    // list, so the per-session copies made later never start from null.
                    List<PackInstruction> basePackInstructions = farm.getAllPackInstructions() == null
                            ? new ArrayList<>()
                            : new ArrayList<>(farm.getAllPackInstructions());
                    return seasonDataService.getSeasonData(session, shed)
                            .chain(current -> {
                                // The stored report decides whether any work is done;
                                // rebuildSeasonData reads it again to choose how to store the new
                                // one.
                                if (!needsRefresh(current)) {
                                    log.info("Season data already includes required metrics for shed {}; skipping refresh", shed.getName());
                                    return Uni.createFrom().voidItem();
                                }
                                log.info("Rebuilding SeasonData metrics for shed {}", shed.getName());
                                return rebuildSeasonData(session, farm, shed, basePackInstructions, system, token);
                            });
                });
    }

    /**
     * Loads the shed's session metadata, with a null result treated as empty, then filters and
     * sorts it and resolves the season year. It builds the report and stores it, then updates the
     * shed and refreshes the farm cache. With no usable metadata the stored report is empty and
     * carries getCurrentSeason as its year.
     */
    private Uni<Void> rebuildSeasonData(Mutiny.Session session,
                                        Farm<?> farm,
                                        PackingShed<?> shed,
                                        List<PackInstruction> basePackInstructions,
                                        ISystems<?, ?> system,
                                        UUID token) {
        return seasonDataService.getSeasonData(session, shed)
                .chain(existingSeasonData -> sessionMetaDataService.getPackingShedSessionMetaData(session, shed.getId())
                        .onItem().ifNull().continueWith(Collections.emptyList())
                        .chain(metaList -> {
                            // Filtering and sorting work on a copy, so neither the service's list
                            // nor the immutable empty fallback is modified.
                            List<PackingSessionMetaDataDTO> ordered = new ArrayList<>(metaList);
                            // Entries without a session ID could never be loaded, and removing
                            // them also stops them from deciding the season year.
                            ordered.removeIf(meta -> meta == null || meta.getPackingSessionId() == null);
                            // Dated entries come from newest to oldest, and entries with no
                            // planning date last. resolveSeasonYear and the report order both
                            // depend on this ordering.
                            ordered.sort(Comparator.comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
                                    Comparator.nullsLast(Comparator.reverseOrder())));
                            // Because the list is sorted newest first, the year comes from the
                            // most recently planned session that has any usable date.
                            int seasonYear = resolveSeasonYear(ordered);
                            return buildSeasonReport(session, ordered, shed, basePackInstructions, seasonYear)
                                    .chain(seasonReport -> {
                                        // Season data already migrated to resource items is
                                        // rewritten through the migration call; otherwise,
                                        // including when nothing was stored, updateSeasonData is
                                        // used. The shed update and farm cache refresh run only
                                        // after this write succeeds.
                                        if (existingSeasonData != null && existingSeasonData.isMigratedToResourceItems()) {
                                            return seasonDataService.migrateToResourceItems(session, shed, seasonReport)
                                                    .replaceWithVoid();
                                        }
                                        return seasonDataService.updateSeasonData(session, shed, seasonReport)
                                                .replaceWithVoid();
                                    })
                                    .chain(() -> packingShedService.updatePackshed(session, farm.getId(), shed.getName(), shed, system, token)
                                            .chain(() -> farmService.updateCache(session, farm.getId(), farm, system, token)))
                                    .replaceWithVoid();
                        }));
    }

    /**
     * Sessions are processed one at a time by transformToUniAndConcatenate, which keeps the calls
     * on the single Mutiny session sequential and the reports in list order. A failing session is
     * logged and replaced by null, so one bad session never fails the whole season.
     */
    private Uni<SeasonReportDTO> buildSeasonReport(Mutiny.Session session,
                                                   List<PackingSessionMetaDataDTO> ordered,
                                                   PackingShed<?> shed,
                                                   List<PackInstruction> basePackInstructions,
                                                   int seasonYear) {
        if (ordered == null || ordered.isEmpty()) {
            SeasonReportDTO empty = new SeasonReportDTO();
            empty.setYear(seasonYear);
            empty.setSessionReports(new ArrayList<>());
            return Uni.createFrom().item(empty);
        }
        return Multi.createFrom().iterable(ordered)
                .onItem().transformToUniAndConcatenate(meta -> buildSessionReport(session, meta, shed, basePackInstructions)
                        .onFailure().invoke(err -> log.warn("Failed to build session report for {}", meta.getPackingSessionId(), err))
                        .onFailure().recoverWithItem((SessionReportDTO) null))
                .collect().asList()
                .map(reports -> {
                    // Nulls come from recovered failures and from sessions that could not be
                    // found; dropping them leaves only built reports.
                    reports.removeIf(Objects::isNull);
                    SeasonReportDTO seasonReport = new SeasonReportDTO();
                    seasonReport.setYear(seasonYear);
                    seasonReport.setSessionReports(reports);
                    return seasonReport;
                });
    }

    /**
     * Resolves to a null item when the metadata has no session ID or the packing session is
     * missing, and buildSeasonReport discards those. A missing timesheet list is mapped as an
     * empty one.
     */
    private Uni<SessionReportDTO> buildSessionReport(Mutiny.Session session,
                                                     PackingSessionMetaDataDTO meta,
                                                     PackingShed<?> shed,
                                                     List<PackInstruction> basePackInstructions) {
        if (meta == null || meta.getPackingSessionId() == null) {
            return Uni.createFrom().nullItem();
        }
        return packingSessionService.getSession(session, meta.getPackingSessionId())
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.warn("Packing session {} not found; skipping report build", meta.getPackingSessionId());
                        return Uni.createFrom().nullItem();
                    }
                    return staffTimesheetService.getTimesheets(session, meta.getPackingSessionId())
                            .onItem().ifNull().continueWith(Collections.emptyList())
                            .onItem().transform(timesheets -> {
                                // Each session gets its own copy of the pack instructions, so
                                // anything the mapper does to the list stays within this one
                                // report.
                                List<PackInstruction> packInstructions = basePackInstructions == null
                                        ? new ArrayList<>()
                                        : new ArrayList<>(basePackInstructions);
                                return ReportMappings.INSTANCE.toSessionReportDTO(packingSession, meta.getPackingSessionId(),
                                        timesheets, shed, packInstructions);
                            });
                });
    }

    /**
     * Any single gap forces a full rebuild. For example, a season whose only session has one scale
     * or barcode entry with a null locksVsIntake returns true.
     */
    private boolean needsRefresh(SeasonReportDTO seasonReport) {
        if (seasonReport == null) {
            return true;
        }
        // For migrated data only the presence of resource items is checked; the per-metric checks
        // below apply only to inline session reports.
        if (seasonReport.isMigratedToResourceItems()) {
            return seasonReport.getSessionReportResourceItems() == null
                    || seasonReport.getSessionReportResourceItems().isEmpty();
        }
        // An empty session report list counts as missing, so a stored season with no session
        // reports is rebuilt.
        if (seasonReport.getSessionReports() == null || seasonReport.getSessionReports().isEmpty()) {
            return true;
        }
        for (SessionReportDTO sessionReport : seasonReport.getSessionReports()) {
            if (sessionReport == null || sessionReport.getScaleOrBarcode() == null || sessionReport.getScaleOrBarcode().isEmpty()) {
                return true;
            }
            for (ScaleOrBarcodeDTO sob : sessionReport.getScaleOrBarcode()) {
                // A null entry or a null nested report is treated as missing metrics, the same as
                // a null metric field.
                if (sob == null || isReportMissingMetrics(sob.getSessionReport())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks 24 fields, eight measures each compared against scale, barcode and intake. Only null
     * counts as missing, so a stored zero is accepted.
     */
    private boolean isReportMissingMetrics(ReportDTO report) {
        if (report == null) {
            return true;
        }
        return report.getCountVsScale() == null
                || report.getCountVsBarcode() == null
                || report.getCountVsIntake() == null
                || report.getWeightVsScale() == null
                || report.getWeightVsBarcode() == null
                || report.getWeightVsIntake() == null
                || report.getUnitsVsScale() == null
                || report.getUnitsVsBarcode() == null
                || report.getUnitsVsIntake() == null
                || report.getBoxesVsScale() == null
                || report.getBoxesVsBarcode() == null
                || report.getBoxesVsIntake() == null
                || report.getPalletsVsScale() == null
                || report.getPalletsVsBarcode() == null
                || report.getPalletsVsIntake() == null
                || report.getLocksVsScale() == null
                || report.getLocksVsBarcode() == null
                || report.getLocksVsIntake() == null
                || report.getEkwCountVsScale() == null
                || report.getEkwCountVsBarcode() == null
                || report.getEkwCountVsIntake() == null
                || report.getEkwEquivalentVsScale() == null
                || report.getEkwEquivalentVsBarcode() == null
                || report.getEkwEquivalentVsIntake() == null;
    }

    /**
     * Uses the start date first, then the planning date, then the end date. For example, March
     * 2024 gives 2023, September 2024 gives 2025, December 2025 and January 2027 give 2026, and
     * May 2022 gives 2022.
     */
    private Integer resolveSeasonYearFromDate(PackingSessionMetaDataDTO meta) {
        if (meta == null) {
            return null;
        }
        OffsetDateTime dt = meta.getPackingSessionStartDate();
        if (dt == null) {
            dt = meta.getPackingSessionPlanningDate();
        }
        if (dt == null) {
            dt = meta.getPackingSessionEndDate();
        }
        if (dt == null) {
            return null;
        }
        int year = dt.getYear();
        int month = dt.getMonthValue();
        if (isInRange(year, month, SEASON_2023_START_YEAR, SEASON_2023_START_MONTH, SEASON_2023_END_YEAR, SEASON_2023_END_MONTH)) {
            return SEASON_2023;
        }
        if (isInRange(year, month, SEASON_2025_START_YEAR, SEASON_2025_START_MONTH, SEASON_2025_END_YEAR, SEASON_2025_END_MONTH)) {
            return SEASON_2025;
        }
        // Every month of 2024 and every month of 2025 up to November already falls into one of the
        // two windows, so this branch returns the calendar year only for dates before October
        // 2023.
        if (year <= SEASON_2025 && !(year == SEASON_2025 && month > SEASON_2025_END_MONTH)) {
            return year;
        }
        return SEASON_2026;
    }

    /**
     * Walks the list in its sorted order and returns the first year that can be derived. The list
     * is sorted by planning date while derivation prefers the start date, so a session's start
     * date can decide the year even if its planning date is older.
     */
    private int resolveSeasonYear(List<PackingSessionMetaDataDTO> ordered) {
        if (ordered != null) {
            for (PackingSessionMetaDataDTO meta : ordered) {
                Integer derived = resolveSeasonYearFromDate(meta);
                if (derived != null) {
                    return derived;
                }
            }
        }
        // Reached when the list is null or empty, or when no entry has a start, planning or end
        // date.
        return getCurrentSeason();
    }

    /**
     * Compares (year, month) pairs lexicographically with both bounds inclusive. For July 2024
     * against the 2023 window, 2024 is after 2023 and month 7 is at most 7 in the end year, so it
     * is in range.
     */
    private boolean isInRange(int year, int month,
                              int startYear, int startMonth,
                              int endYear, int endMonth) {
        boolean afterStart = year > startYear || (year == startYear && month >= startMonth);
        boolean beforeEnd = year < endYear || (year == endYear && month <= endMonth);
        return afterStart && beforeEnd;
    }

}
