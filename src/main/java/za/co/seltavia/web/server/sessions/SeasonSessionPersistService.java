/*
 * Writes a packing session's report into its packing shed's season data. Null ids fall back to the
 * system's configured session and farm. One chain then loads the enterprise, the GraderSystem
 * system and its identity token, fetches the farm with them and resolves the shed. It builds a
 * session report from the packing session, its timesheets and the farm's pack instructions. If the
 * season data is migrated to resource items, the report is saved on its own; otherwise it is
 * merged into the season report's list and written back. Both branches then update the packshed
 * and refresh the farm cache. A missing session id, farm id, farm, shed, packing session or report
 * id ends the chain with no write.
 */
package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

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
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;

@Log4j2
@Singleton
public class SeasonSessionPersistService implements IUWESystem {
    /**
     * Newest first: planned time decides, then start, then end; nulls sort last.
     */
    private static final Comparator<SessionReportDTO> SESSION_REPORT_ORDER = Comparator
            .comparing(SessionReportDTO::getSessionPlanTime, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(SessionReportDTO::getSessionStartTime, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(SessionReportDTO::getSessionEndTime, Comparator.nullsLast(Comparator.reverseOrder()));

    @Inject
    private Mutiny.SessionFactory sessionFactory;

    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;

    @Inject
    private IPackingShedService<?> packingShedService;

    @Inject
    private ISeasonDataService seasonDataService;

    @Inject
    private IEnterpriseService<?> enterpriseService;

    /**
     * All three ids come from system configuration. The id-only overload opens its own transaction
     * around the work.
     */
    public Uni<Void> persistCurrentSession() {
        return persistSession(getSystemFarmId(), getSystemPackingShedId(), getSystemPackingSessionId());
    }

    public Uni<Void> persistSession(UUID farmId, UUID packshedId, UUID sessionId) {
        // Hibernate Reactive's withTransaction commits when the inner Uni completes and rolls back
        // if it fails.
        return sessionFactory.withTransaction(session -> persistSession(session, farmId, packshedId, sessionId));
    }

    public Uni<Void> persistSession(Mutiny.Session session, UUID farmId, UUID packshedId, UUID sessionId) {
        // With no session id and no system session id, the method completes empty without logging,
        // unlike the farm check below.
        UUID resolvedSessionId = sessionId != null ? sessionId : getSystemPackingSessionId();
        if (resolvedSessionId == null) {
            return io.smallrye.mutiny.Uni.createFrom().voidItem();
        }
        UUID resolvedFarmId = farmId != null ? farmId : getSystemFarmId();
        if (resolvedFarmId == null) {
            log.debug("No farm id available for season session persist");
            return io.smallrye.mutiny.Uni.createFrom().voidItem();
        }
        // The lookups are nested because each needs the one before: enterprise, then system, then
        // token, then farm. The same system and token are passed to every later service call.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, resolvedFarmId, system, new UUID[]{identityToken})
                                        .chain(farm -> persistForFarm(session, farm, resolvedFarmId, packshedId, resolvedSessionId, system, identityToken)))))
                .replaceWithVoid();
    }

    private Uni<Void> persistForFarm(Mutiny.Session session,
                                     Farm<?> farm,
                                     UUID farmId,
                                     UUID packshedId,
                                     UUID sessionId,
                                     ISystems<?, ?> system,
                                     UUID identityToken) {
        if (farm == null) {
            log.warn("Farm {} not found; skipping season session persist", farmId);
            return io.smallrye.mutiny.Uni.createFrom().voidItem();
        }
        // Uses the requested shed if the farm has it; otherwise it falls back to the farm's system
        // shed.
        PackingShed<?> shed = resolvePackingShed(farm, packshedId);
        if (shed == null) {
            log.warn("Packing shed {} not found for farm {}; skipping season session persist", packshedId, farmId);
            return io.smallrye.mutiny.Uni.createFrom().voidItem();
        }
        // The farm's list is copied, and a null list becomes empty, so the report builder never
        // receives null.
        List<PackInstruction> basePackInstructions = farm.getAllPackInstructions() == null
                ? new ArrayList<>()
                : new ArrayList<>(farm.getAllPackInstructions());
        return buildSessionReport(session, sessionId, shed, basePackInstructions)
                .chain(sessionReport -> {
                    // The report id is required because the merge uses it to find and replace an
                    // earlier entry for the same session.
                    if (sessionReport == null || sessionReport.getId() == null) {
                        log.warn("Session report unavailable for {}; skipping season update", sessionId);
                        return io.smallrye.mutiny.Uni.createFrom().voidItem();
                    }
                    return seasonDataService.getSeasonData(session, shed)
                            .onItem().ifNull().continueWith(SeasonReportDTO::new)
                            .chain(current -> {
                                // Migrated season data stores the report through saveSessionReport
                                // instead of rewriting the whole season report.
                                if (current.isMigratedToResourceItems()) {
                                    return seasonDataService.saveSessionReport(session, shed, current, sessionReport)
                                            .chain(riId -> packingShedService.updatePackshed(
                                                            session,
                                                            farmId,
                                                            shed.getName(),
                                                            shed,
                                                            system,
                                                            new UUID[]{identityToken})
                                                    .chain(() -> farmService.updateCache(session, farmId, farm, system, new UUID[]{identityToken}))
                                                    .replaceWithVoid());
                                }
                                // Non-migrated data is rewritten whole: the merged report, with
                                // its full sorted session list, replaces the stored one.
                                SeasonReportDTO merged = mergeSeasonReport(current, sessionReport);
                                return seasonDataService.updateSeasonData(session, shed, merged)
                                        .chain(updated -> packingShedService.updatePackshed(
                                                        session,
                                                        farmId,
                                                        shed.getName(),
                                                        shed,
                                                        system,
                                                        new UUID[]{identityToken})
                                                .chain(() -> farmService.updateCache(session, farmId, farm, system, new UUID[]{identityToken}))
                                                .replaceWithVoid());
                            });

                });
    }

    /**
     * Example: if packshedId names a shed the farm does not have, getPackingShed gives null and
     * the system shed is used. A null farm yields null, which the caller logs and skips.
     */
    private PackingShed<?> resolvePackingShed(Farm<?> farm, UUID packshedId) {
        if (farm == null) {
            return null;
        }
        PackingShed<?> shed = null;
        if (packshedId != null) {
            shed = farm.getPackingShed(packshedId);
        }
        if (shed == null) {
            shed = farm.getSystemPackingShed();
        }
        return shed;
    }

    /**
     * Completes with a null item when the packing session is not found. persistForFarm treats that
     * as "skip", not as a failure.
     */
    private Uni<SessionReportDTO> buildSessionReport(Mutiny.Session session,
                                                     UUID sessionId,
                                                     PackingShed<?> shed,
                                                     List<PackInstruction> basePackInstructions) {
        return packingSessionService.getSession(session, sessionId)
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.warn("Packing session {} not found; skipping report build", sessionId);
                        return Uni.createFrom().nullItem();
                    }
                    // A null timesheet result becomes an empty list, so the mapping always gets a
                    // list.
                    return staffTimesheetService.getTimesheets(session, sessionId)
                            .onItem().ifNull().continueWith(Collections::emptyList)
                            .onItem().transform(timesheets -> {
                                // Copies the instruction list again, so the mapping gets its own
                                // list rather than the caller's.
                                List<PackInstruction> packInstructions = basePackInstructions == null
                                        ? new ArrayList<>()
                                        : new ArrayList<>(basePackInstructions);
                                return ReportMappings.INSTANCE.toSessionReportDTO(
                                        packingSession,
                                        sessionId,
                                        timesheets,
                                        shed,
                                        packInstructions
                                );
                            });
                });
    }

    /**
     * Upserts one session report into the season report by id and keeps the list ordered newest
     * first. The list from getSessionReports is edited and then set back on the DTO, so the result
     * holds it either way.
     */
    private SeasonReportDTO mergeSeasonReport(SeasonReportDTO current, SessionReportDTO sessionReport) {
        SeasonReportDTO out = current != null ? current : new SeasonReportDTO();
        List<SessionReportDTO> reports = out.getSessionReports();
        if (reports == null) {
            reports = new ArrayList<>();
        }
        UUID targetId = sessionReport != null ? sessionReport.getId() : null;
        boolean replaced = false;
        // Only the first entry with a matching id is replaced. Example: for list [A, B] and a new
        // report with B's id, the list becomes [A, B'] with no duplicate.
        if (targetId != null) {
            for (int i = 0; i < reports.size(); i++) {
                SessionReportDTO existing = reports.get(i);
                if (existing != null && targetId.equals(existing.getId())) {
                    reports.set(i, sessionReport);
                    replaced = true;
                    break;
                }
            }
        }
        // A report whose id matches no entry is appended before the sort.
        if (!replaced && sessionReport != null) {
            reports.add(sessionReport);
        }
        // Null entries must be removed before sorting. The comparator reads fields from each
        // element, so a null element would throw, while nullsLast only handles null times.
        reports.removeIf(Objects::isNull);
        // Example: plan times of 08:00 and 10:00 put the 10:00 session first, and a session with
        // no plan time goes after both. Equal plan times fall back to start time, then end time.
        reports.sort(SESSION_REPORT_ORDER);
        out.setSessionReports(reports);
        // A year of 0 is treated as unset and filled with the current season.
        if (out.getYear() == 0) {
            out.setYear(getCurrentSeason());
        }
        return out;
    }
}
