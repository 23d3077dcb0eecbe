/*
 * Reconciles one packing shed's stored season data with that shed's packing-session metadata, and
 * runs as a system update. update resolves the configured farm and shed through the GraderSystem
 * and its token, then passes them to ensureSeasonDataContainsAllSessions. That method first
 * rewrites each session's season from its dates (correctSessionSeasons, which relies on
 * resolveSeasonYearFromDate and isInRange) and persists any changes. It then picks the season
 * year, finds the sessions the season data lacks and builds their reports one at a time through
 * buildMissingReports and buildSessionReport. When anything changed, it writes the season data,
 * the packing shed and the farm cache, in that order. All steps run in sequence on the one
 * Mutiny.Session passed in.
 */
package za.co.seltavia.web.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.ReportMappings;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Keeps no per-run state in fields. Every value a run needs travels through method parameters and
 * lambda captures, and the injected services are the only instance fields.
 */
@SortedUpdate(sortOrder = 999, taskCount = 1, force = false)
@Log4j2
public class SeasonDataSessionCheckUpdate2026 implements ISystemUpdate, IUWESystem
{
    /**
     * Season labels returned by resolveSeasonYearFromDate. 2026 is also the label given to every
     * date after November 2025.
     */
    private static final int SEASON_2023 = 2023;
    private static final int SEASON_2025 = 2025;
    private static final int SEASON_2026 = 2026;

    /**
     * Bounds of the 2023 season, inclusive at both ends: October 2023 through July 2024. isInRange
     * compares them as (year, month) pairs.
     */
    private static final int SEASON_2023_START_YEAR = 2023;
    private static final int SEASON_2023_START_MONTH = 10;
    private static final int SEASON_2023_END_YEAR = 2024;
    private static final int SEASON_2023_END_MONTH = 7;

    /**
     * Bounds of the 2025 season, inclusive: August 2024 through November 2025. It starts the month
     * after the 2023 season ends, so no month falls between the two ranges.
     */
    private static final int SEASON_2025_START_YEAR = 2024;
    private static final int SEASON_2025_START_MONTH = 8;
    private static final int SEASON_2025_END_YEAR = 2025;
    private static final int SEASON_2025_END_MONTH = 11;

    /**
     * Injected by Guice. Used to load the system farm and, after a write, to refresh that farm's
     * cache through updateCache.
     */
    @Inject
    private IFarmService<?> farmService;

    /**
     * Source of the shed's packing-session metadata, and the target that receives the season
     * values rewritten by correctSessionSeasons.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * Supplies the staff timesheets of one packing session to buildSessionReport.
     */
    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;

    /**
     * Loads the packing session that a missing report is built from. A null result causes that
     * report to be skipped.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Used only after season data has been written, to store the packing shed again under its farm
     * id and name.
     */
    @Inject
    private IPackingShedService<?> packingShedService;

    /**
     * Reads and writes the shed's season report. In the resource-item layout it also saves each
     * built session report individually.
     */
    @Inject
    private ISeasonDataService seasonDataService;

    /**
     * Returns a Uni that completes with TRUE on every path that finishes. That includes each skip:
     * no farm or shed id configured, farm not found, or shed not on the farm. Only a failure from
     * one of the service calls makes the Uni fail. That failure is logged and still passed to the
     * caller, because onFailure().invoke does not recover from it.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> uweEnterprise)
    {
        log.info("Starting SeasonData session check update 2026");
        // Both ids are read through inherited methods. If either is null the run ends before any
        // database work.
        UUID farmId = getSystemFarmId();
        UUID shedId = getSystemPackingShedId();
        // This early return sits outside the reactive chain, so the closing "Finished" log line is
        // not written on this path.
        if (farmId == null || shedId == null)
        {
            log.info("System farm or packing shed ID not set; skipping SeasonData session check update.");
            return Uni.createFrom().item(Boolean.TRUE);
        }

        // The system and its token are fetched one after the other and carried forward together as
        // a Pair, because every later farm, shed and cache call needs both.
        return IActivityMasterService.getISystem(session, "GraderSystem", uweEnterprise)
                                     .chain(system -> IActivityMasterService
                                             .getISystemToken(session, "GraderSystem", uweEnterprise)
                                             .map(token -> new Pair<>(system, token)))
                                     .chain(pair -> {
                                         // The Pair key is the system and its value is the token,
                                         // matching the order in which they were fetched.
                                         ISystems<?, ?> system = pair.getKey();
                                         UUID token = pair.getValue();

                                         // A null farm, or a shed that is not on the farm, is
                                         // logged as a warning and treated as nothing to do rather
                                         // than as an error.
                                         return farmService.getFarm(session, farmId, system, token)
                                                           .chain(farm -> {
                                                               if (farm == null)
                                                               {
                                                                   log.warn(
                                                                           "System farm {} not found; skipping SeasonData session check update",
                                                                           farmId);
                                                                   return Uni.createFrom().item(Boolean.TRUE);
                                                               }

                                                               PackingShed<?> shed = farm.getPackingShed(shedId);
                                                               if (shed == null)
                                                               {
                                                                   log.warn(
                                                                           "System packing shed {} not found on farm {}; skipping SeasonData session check update",
                                                                           shedId, farmId);
                                                                   return Uni.createFrom().item(Boolean.TRUE);
                                                               }

                                                               // Copied once so the later report builds work from a
                                                               // list this run owns. A null list from the farm
                                                               // becomes an empty one instead of causing a failure.
                                                               List<PackInstruction> basePackInstructions =
                                                                       farm.getAllPackInstructions() == null
                                                               ? new ArrayList<>()
                                                               : new ArrayList<>(farm.getAllPackInstructions());

                                                               // The Void result of the check is turned into TRUE,
                                                               // so the update reports success whether or not
                                                               // anything was written.
                                                               return ensureSeasonDataContainsAllSessions(session,
                                                                       farm, shed, basePackInstructions, system, token)
                                                                       .replaceWith(Boolean.TRUE);
                                                           });
                                     })
                                     .onItem()
                                     .invoke(() -> log.info("Finished SeasonData session check update 2026"))
                                     .onFailure()
                                     .invoke(err -> log.error("Error in SeasonData session check update 2026", err));
    }

    /**
     * Loads the shed's session metadata, rewrites seasons from dates, and then brings the season
     * data up to date in one of two layouts. In the resource-item layout, session reports are held
     * as a map keyed by session id; otherwise they are held as a list of report objects. Writes
     * happen only when a session is missing or the stored year differs from the derived one.
     * Otherwise the Uni completes without touching the database.
     */
    private Uni<Void> ensureSeasonDataContainsAllSessions(Mutiny.Session session, Farm<?> farm, PackingShed<?> shed,
                                                          List<PackInstruction> basePackInstructions,
                                                          ISystems<?, ?> system, UUID token)
    {
        // A null metadata result is treated as an empty list, which leads to the no-metadata
        // branch further down.
        return sessionMetaDataService.getPackingShedSessionMetaData(session, shed.getId())
                                     .onItem()
                                     .ifNull()
                                     .continueWith(Collections::emptyList)
                                     .chain(metaList -> {
                                         // Works on a copy so that filtering and sorting do not
                                         // alter the list the service returned. Entries without a
                                         // session id cannot be matched to reports and are
                                         // dropped.
                                         List<PackingSessionMetaDataDTO> ordered = new ArrayList<>(metaList);
                                         ordered.removeIf(meta -> meta == null || meta.getPackingSessionId() == null);
                                         // Sorts newest planning date first, with entries that
                                         // have no planning date last. For example, planning dates
                                         // March 2025, null and January 2026 sort as January 2026,
                                         // March 2025, null. This order decides which session sets
                                         // the season year and the order in which missing reports
                                         // are built.
                                         ordered.sort(Comparator
                                                 .comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
                                                         Comparator.nullsLast(Comparator.reverseOrder())));

                                         // correctSessionSeasons changes season values on these
                                         // same metadata objects. If any changed, it saves the
                                         // whole list before the season data is read.
                                         return correctSessionSeasons(session, shed, ordered)
                                                 .chain(corrected -> {
                                                     // correctSessionSeasons hands back the list it was
                                                     // given, so this is a fresh copy of the same
                                                     // entries. The filter and sort are repeated so this
                                                     // step does not depend on what that method returns.
                                                     List<PackingSessionMetaDataDTO> orderedCorrected =
                                                             new ArrayList<>(corrected);
                                                     orderedCorrected.removeIf(meta -> meta == null || meta.getPackingSessionId() == null);
                                                     orderedCorrected.sort(Comparator
                                                             .comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
                                                                     Comparator.nullsLast(Comparator.reverseOrder())));

                                                     // Taken from the first sorted entry that has any
                                                     // usable date. For example, if the newest entry
                                                     // starts in December 2025 the year is 2026, even
                                                     // when older sessions belong to 2025.
                                                     int seasonYear = resolveSeasonYear(orderedCorrected);

                                                     return seasonDataService.getSeasonData(session, shed)
                                                                             .chain(seasonReport -> {
                                                                                 // With no metadata, nothing is rebuilt or written,
                                                                                 // not even the year. The count of existing entries
                                                                                 // only chooses between a warning and an info log.
                                                                                 if (orderedCorrected.isEmpty())
                                                                                 {
                                                                                     int existingCount =
                                                                                             0;
                                                                                     if (seasonReport != null &&
                                                                                             seasonReport
                                                                                                     .isMigratedToResourceItems())
                                                                                     {
                                                                                         // In the resource-item layout the count is the
                                                                                         // number of map entries; otherwise it is the size of
                                                                                         // the report list. Either is treated as zero when
                                                                                         // absent.
                                                                                         existingCount = seasonReport
                                                                                                 .getSessionReportResourceItems() ==
                                                                                                 null ? 0 :
                                                                                                 seasonReport
                                                                                                         .getSessionReportResourceItems()
                                                                                                         .size();
                                                                                     }
                                                                                     else if (seasonReport != null &&
                                                                                             seasonReport
                                                                                                     .getSessionReports() !=
                                                                                                     null)
                                                                                     {
                                                                                         existingCount =
                                                                                                 seasonReport
                                                                                                         .getSessionReports()
                                                                                                         .size();
                                                                                     }
                                                                                     if (existingCount > 0)
                                                                                     {
                                                                                         log.warn(
                                                                                                 "No session metadata found for shed {}; season data already has {} session reports",
                                                                                                 shed.getName(),
                                                                                                 existingCount);
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         log.info(
                                                                                                 "No session metadata found for shed {}; nothing to verify",
                                                                                                 shed.getName());
                                                                                     }
                                                                                     return Uni.createFrom()
                                                                                               .voidItem();
                                                                                 }

                                                                                 // Missing season data is replaced by a new empty
                                                                                 // DTO, which then goes through the same checks and
                                                                                 // is written like existing data.
                                                                                 SeasonReportDTO current =
                                                                                         seasonReport != null ? seasonReport :
                                                                                         new SeasonReportDTO();
                                                                                 // A differing year alone is enough to force a write,
                                                                                 // even when no session is missing.
                                                                                 boolean seasonYearChanged =
                                                                                         current.getYear() !=
                                                                                         seasonYear;

                                                                                 // Resource-item layout: the stored map's keys are
                                                                                 // session ids. Missing sessions are built and saved
                                                                                 // one report at a time through saveSessionReport,
                                                                                 // and only then is the season data itself written.
                                                                                 if (current.isMigratedToResourceItems())
                                                                                 {
                                                                                     Map<UUID, UUID> mapping =
                                                                                             current.getSessionReportResourceItems();
                                                                                     // A null map is replaced with a new one and attached
                                                                                     // to current, so the later saves and the final
                                                                                     // update see the same map object.
                                                                                     if (mapping == null)
                                                                                     {
                                                                                         mapping =
                                                                                                 new java.util.LinkedHashMap<>();
                                                                                         current.setSessionReportResourceItems(
                                                                                                 mapping);
                                                                                     }

                                                                                     List<PackingSessionMetaDataDTO>
                                                                                             missing =
                                                                                             new ArrayList<>();
                                                                                     // A session counts as missing when its id is not a
                                                                                     // key of the map. The map's values are not checked.
                                                                                     for (PackingSessionMetaDataDTO meta : orderedCorrected)
                                                                                     {
                                                                                         UUID sessionId =
                                                                                                 meta.getPackingSessionId();
                                                                                         if (!mapping.containsKey(
                                                                                                 sessionId))
                                                                                         {
                                                                                             missing.add(meta);
                                                                                         }
                                                                                     }

                                                                                     // Nothing is missing and the year is unchanged, so
                                                                                     // the method returns without any write.
                                                                                     if (missing.isEmpty() &&
                                                                                             !seasonYearChanged)
                                                                                     {
                                                                                         log.info(
                                                                                                 "Season data already contains {} session report resource items for shed {}",
                                                                                                 mapping.size(),
                                                                                                 shed.getName());
                                                                                         return Uni.createFrom()
                                                                                                   .voidItem();
                                                                                     }

                                                                                     // Only the year differs. It is set, then season
                                                                                     // data, packing shed and farm cache are written,
                                                                                     // each call starting after the previous one
                                                                                     // completes.
                                                                                     if (missing.isEmpty())
                                                                                     {
                                                                                         current.setYear(seasonYear);
                                                                                         return seasonDataService
                                                                                                 .updateSeasonData(
                                                                                                         session,
                                                                                                         shed,
                                                                                                         current)
                                                                                                 .chain(() -> packingShedService
                                                                                                         .updatePackshed(
                                                                                                                 session,
                                                                                                                 farm.getId(),
                                                                                                                 shed.getName(),
                                                                                                                 shed,
                                                                                                                 system,
                                                                                                                 token)
                                                                                                         .chain(() -> farmService
                                                                                                                 .updateCache(
                                                                                                                         session,
                                                                                                                         farm.getId(),
                                                                                                                         farm,
                                                                                                                         system,
                                                                                                                         token)))
                                                                                                 .replaceWithVoid();
                                                                                     }

                                                                                     log.info(
                                                                                             "Season data missing {} session report resource items for shed {}; building missing entries",
                                                                                             missing.size(),
                                                                                             shed.getName());
                                                                                     // Reports that fail or cannot be built are left out
                                                                                     // of builtReports, so the saves below cover only the
                                                                                     // sessions that could be rebuilt.
                                                                                     return buildMissingReports(
                                                                                             session, missing, shed,
                                                                                             basePackInstructions)
                                                                                             .chain(builtReports -> {
                                                                                                 // The saves are chained one after another instead of
                                                                                                 // running together, because a Hibernate Reactive
                                                                                                 // session must not run operations in parallel. The
                                                                                                 // enhanced-for variable is a fresh one on each pass,
                                                                                                 // so each lambda saves its own report.
                                                                                                 Uni<Void> saveChain =
                                                                                                         Uni.createFrom()
                                                                                                            .voidItem();
                                                                                                 for (SessionReportDTO report : builtReports)
                                                                                                 {
                                                                                                     // A built report without an id is skipped here and
                                                                                                     // is therefore not saved under this season.
                                                                                                     if (report ==
                                                                                                             null ||
                                                                                                             report
                                                                                                                     .getId() ==
                                                                                                                     null)
                                                                                                     {
                                                                                                         continue;
                                                                                                     }
                                                                                                     saveChain = saveChain
                                                                                                             .chain(() -> seasonDataService
                                                                                                                     .saveSessionReport(
                                                                                                                             session,
                                                                                                                             shed,
                                                                                                                             current,
                                                                                                                             report)
                                                                                                                     .replaceWithVoid());
                                                                                                 }
                                                                                                 // Returns the head of the chain. None of the saves
                                                                                                 // start until the outer chain subscribes to it.
                                                                                                 return saveChain;
                                                                                             })
                                                                                             .chain(() -> {
                                                                                                 // The year is set only after every save has
                                                                                                 // completed, so the season data write always comes
                                                                                                 // last in this chain.
                                                                                                 current.setYear(
                                                                                                         seasonYear);
                                                                                                 return seasonDataService
                                                                                                         .updateSeasonData(
                                                                                                                 session,
                                                                                                                 shed,
                                                                                                                 current)
                                                                                                         .chain(() -> packingShedService
                                                                                                                 .updatePackshed(
                                                                                                                         session,
                                                                                                                         farm.getId(),
                                                                                                                         shed.getName(),
                                                                                                                         shed,
                                                                                                                         system,
                                                                                                                         token)
                                                                                                                 .chain(() -> farmService
                                                                                                                         .updateCache(
                                                                                                                                 session,
                                                                                                                                 farm.getId(),
                                                                                                                                 farm,
                                                                                                                                 system,
                                                                                                                                 token)))
                                                                                                         .replaceWithVoid();
                                                                                             });
                                                                                 }

                                                                                 // List layout: existing reports are matched to
                                                                                 // metadata by comparing each report's own id with
                                                                                 // the session id.
                                                                                 List<SessionReportDTO> existingReports =
                                                                                         current.getSessionReports();
                                                                                 // A null stored list becomes an empty list. This
                                                                                 // empty list is what gets stored if only the year
                                                                                 // changes.
                                                                                 if (existingReports == null)
                                                                                 {
                                                                                     existingReports = new ArrayList<>();
                                                                                 }

                                                                                 // Indexes existing reports by id. Null and id-less
                                                                                 // reports cannot be matched and are left out. If two
                                                                                 // reports share an id, the later one in the list
                                                                                 // wins here.
                                                                                 Map<UUID, SessionReportDTO> existingById =
                                                                                         new HashMap<>();
                                                                                 for (SessionReportDTO report : existingReports)
                                                                                 {
                                                                                     if (report == null ||
                                                                                             report.getId() == null)
                                                                                     {
                                                                                         continue;
                                                                                     }
                                                                                     existingById.put(
                                                                                             report.getId(), report);
                                                                                 }

                                                                                 // missing collects sessions that have no report.
                                                                                 // finalReports is the new list in build order, and
                                                                                 // orphanedReports holds stored reports that no
                                                                                 // session refers to. metadataIds and finalIds track
                                                                                 // the ids already seen.
                                                                                 List<PackingSessionMetaDataDTO>
                                                                                         missing = new ArrayList<>();
                                                                                 List<SessionReportDTO> finalReports =
                                                                                         new ArrayList<>();
                                                                                 List<SessionReportDTO>
                                                                                         orphanedReports =
                                                                                         new ArrayList<>();
                                                                                 Set<UUID> metadataIds =
                                                                                         new HashSet<>();
                                                                                 Set<UUID> finalIds =
                                                                                         new HashSet<>();
                                                                                 // Walks the sessions newest first, so matched
                                                                                 // reports land in finalReports in that order.
                                                                                 // finalIds stops a report being added twice when two
                                                                                 // metadata entries share a session id.
                                                                                 for (PackingSessionMetaDataDTO meta : orderedCorrected)
                                                                                 {
                                                                                     UUID sessionId =
                                                                                             meta.getPackingSessionId();
                                                                                     metadataIds.add(sessionId);
                                                                                     SessionReportDTO report =
                                                                                             existingById.get(
                                                                                                     sessionId);
                                                                                     if (report != null)
                                                                                     {
                                                                                         if (finalIds.add(
                                                                                                 report.getId()))
                                                                                         {
                                                                                             finalReports.add(
                                                                                                     report);
                                                                                         }
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         // A duplicate metadata entry for a missing session
                                                                                         // is queued twice. The later finalIds check keeps
                                                                                         // only the first report built for that id.
                                                                                         missing.add(meta);
                                                                                     }
                                                                                 }

                                                                                 // Every session already has a report, so only a year
                                                                                 // change leads to a write.
                                                                                 if (missing.isEmpty())
                                                                                 {
                                                                                     log.info(
                                                                                             "Season data already contains {} session reports for shed {}",
                                                                                             finalReports.size(),
                                                                                             shed.getName());
                                                                                     if (!seasonYearChanged)
                                                                                     {
                                                                                         return Uni.createFrom()
                                                                                                   .voidItem();
                                                                                     }
                                                                                     // existingReports is stored as it was read.
                                                                                     // Orphaned, null and id-less reports all stay
                                                                                     // untouched on this path, unlike in the rebuild
                                                                                     // below.
                                                                                     current.setYear(seasonYear);
                                                                                     current.setSessionReports(
                                                                                             existingReports);
                                                                                     return seasonDataService
                                                                                             .updateSeasonData(session,
                                                                                                     shed,
                                                                                                     current)
                                                                                             .chain(() -> packingShedService.updatePackshed(
                                                                                                     session,
                                                                                                     farm.getId(),
                                                                                                     shed.getName(),
                                                                                                     shed, system,
                                                                                                     token)
                                                                                                                           .chain(() -> farmService.updateCache(
                                                                                                                                   session,
                                                                                                                                   farm.getId(),
                                                                                                                                   farm,
                                                                                                                                   system,
                                                                                                                                   token)))
                                                                                             .replaceWithVoid();
                                                                                 }

                                                                                 log.info(
                                                                                         "Season data missing {} session reports for shed {}; rebuilding missing entries",
                                                                                         missing.size(),
                                                                                         shed.getName());

                                                                                 // Stored reports whose id appears in no session
                                                                                 // metadata are kept and appended last rather than
                                                                                 // dropped. Null and id-less reports are not kept on
                                                                                 // this path.
                                                                                 for (SessionReportDTO report : existingReports)
                                                                                 {
                                                                                     if (report != null && report.getId() !=
                                                                                             null && !metadataIds
                                                                                             .contains(
                                                                                                     report.getId()))
                                                                                     {
                                                                                         orphanedReports.add(
                                                                                                 report);
                                                                                     }
                                                                                 }

                                                                                 // The final order is matched reports, then built
                                                                                 // reports, then orphans, with each id once. Example:
                                                                                 // sessions A, B, C (newest first) with stored
                                                                                 // reports B and X. B matches, A and C are missing
                                                                                 // and X is orphaned, so the stored list becomes B,
                                                                                 // A', C', X, where A' and C' are the rebuilt
                                                                                 // reports.
                                                                                 return buildMissingReports(session,
                                                                                         missing, shed,
                                                                                         basePackInstructions)
                                                                                         .map(builtReports -> {
                                                                                             // finalIds already holds the matched ids, so a built
                                                                                             // report whose id repeats one of them is dropped.
                                                                                             for (SessionReportDTO report : builtReports)
                                                                                             {
                                                                                                 if (report != null &&
                                                                                                         report.getId() !=
                                                                                                                 null &&
                                                                                                         finalIds
                                                                                                                 .add(
                                                                                                                         report.getId()))
                                                                                                 {
                                                                                                     finalReports.add(
                                                                                                             report);
                                                                                                 }
                                                                                             }
                                                                                             // Orphans are added last, and only if their id is
                                                                                             // not already in finalIds.
                                                                                             for (SessionReportDTO report : orphanedReports)
                                                                                             {
                                                                                                 if (report != null &&
                                                                                                         report.getId() !=
                                                                                                                 null &&
                                                                                                         finalIds
                                                                                                                 .add(
                                                                                                                         report.getId()))
                                                                                                 {
                                                                                                     finalReports.add(
                                                                                                             report);
                                                                                                 }
                                                                                             }

                                                                                             // Year and list are set on current inside this map
                                                                                             // step. The next chain step then writes season data,
                                                                                             // packing shed and farm cache in sequence.
                                                                                             current.setYear(
                                                                                                     seasonYear);
                                                                                             current.setSessionReports(
                                                                                                     finalReports);
                                                                                             return current;
                                                                                         })
                                                                                         .chain(updated -> seasonDataService
                                                                                                 .updateSeasonData(
                                                                                                         session,
                                                                                                         shed,
                                                                                                         updated)
                                                                                                 .chain(() -> packingShedService
                                                                                                         .updatePackshed(
                                                                                                                 session,
                                                                                                                 farm.getId(),
                                                                                                                 shed.getName(),
                                                                                                                 shed,
                                                                                                                 system,
                                                                                                                 token)
                                                                                                         .chain(() -> farmService
                                                                                                                 .updateCache(
                                                                                                                         session,
                                                                                                                         farm.getId(),
                                                                                                                         farm,
                                                                                                                         system,
                                                                                                                         token)))
                                                                                                 .replaceWithVoid());
                                                                             });
                                                 });
                                     });
    }

    /**
     * Builds reports for the missing sessions strictly one at a time and in the given order,
     * because transformToUniAndConcatenate subscribes to the next Uni only after the previous one
     * ends. A failed build is logged and turned into null, so one bad session does not fail the
     * batch. A null or empty input returns a new empty mutable list without calling any service.
     */
    private Uni<List<SessionReportDTO>> buildMissingReports(Mutiny.Session session,
                                                            List<PackingSessionMetaDataDTO> missing, PackingShed<?> shed,
                                                            List<PackInstruction> basePackInstructions)
    {
        if (missing == null || missing.isEmpty())
        {
            return Uni.createFrom().item(new ArrayList<>());
        }

        return Multi.createFrom()
                    .iterable(missing)
                    .onItem()
                    .transformToUniAndConcatenate(meta -> buildSessionReport(session, meta, shed, basePackInstructions)
                            .onFailure()
                            .invoke(err -> log.warn("Failed to build session report for {}",
                                    meta.getPackingSessionId(), err))
                            .onFailure()
                            .recoverWithItem(() -> null))
                    .collect()
                    .asList()
                    .map(reports -> {
                        // Removes the null placeholders left by failed or skipped builds, so
                        // callers receive only built reports, possibly none.
                        reports.removeIf(Objects::isNull);
                        return reports;
                    });
    }

    /**
     * Produces a null item rather than a failure when the metadata has no session id or the
     * packing session cannot be found, and buildMissingReports then drops it. Otherwise it loads
     * the session's timesheets and maps session, timesheets, shed and pack instructions into one
     * report through ReportMappings.
     */
    private Uni<SessionReportDTO> buildSessionReport(Mutiny.Session session, PackingSessionMetaDataDTO meta,
                                                     PackingShed<?> shed, List<PackInstruction> basePackInstructions)
    {
        if (meta == null || meta.getPackingSessionId() == null)
        {
            return Uni.createFrom().nullItem();
        }

        return packingSessionService.getSession(session, meta.getPackingSessionId())
                                    .chain(packingSession -> {
                                        if (packingSession == null)
                                        {
                                            log.warn("Packing session {} not found; skipping report build",
                                                    meta.getPackingSessionId());
                                            return Uni.createFrom().nullItem();
                                        }

                                        // A null timesheet result becomes an empty list, so a
                                        // session with no timesheets still yields a report.
                                        return staffTimesheetService.getTimesheets(session, meta.getPackingSessionId())
                                                                    .onItem()
                                                                    .ifNull()
                                                                    .continueWith(Collections::emptyList)
                                                                    .onItem()
                                                                    .transform(timesheets -> {
                                                                        // Each report gets its own copy of the pack
                                                                        // instructions, so a change made to one copy cannot
                                                                        // reach another report or the shared base list.
                                                                        List<PackInstruction> packInstructions =
                                                                                basePackInstructions == null
                                                                        ? new ArrayList<>()
                                                                        : new ArrayList<>(basePackInstructions);
                                                                        // The metadata's session id is passed in alongside
                                                                        // the loaded session object.
                                                                        return ReportMappings.INSTANCE.toSessionReportDTO(
                                                                                packingSession, meta.getPackingSessionId(),
                                                                                timesheets, shed, packInstructions);
                                                                    });
                                    });
    }

    /**
     * Recomputes each session's season from its dates, sets it on the metadata object in place,
     * and counts how many values changed. Entries with no usable date, or whose season already
     * matches, are left alone. The given list itself is returned in every case. It is saved only
     * when at least one value changed, and then the whole list is sent, not just the changed
     * entries.
     */
    private Uni<List<PackingSessionMetaDataDTO>> correctSessionSeasons(Mutiny.Session session, PackingShed<?> shed,
                                                                       List<PackingSessionMetaDataDTO> sessions)
    {
        if (sessions == null || sessions.isEmpty())
        {
            // Returns the input itself, null included, without any service call.
            return Uni.createFrom().item(sessions);
        }

        int corrected = 0;
        for (PackingSessionMetaDataDTO meta : sessions)
        {
            if (meta == null)
            {
                continue;
            }
            Integer derived = resolveSeasonYearFromDate(meta);
            if (derived == null)
            {
                continue;
            }
            Integer current = meta.getPackingSessionSeason();
            // Compares with equals because == on two boxed Integer values such as 2025 compares
            // references. Equal seasons could then look different and be counted as changes.
            if (current != null && current.equals(derived))
            {
                continue;
            }
            // A null stored season is always overwritten when a date is available. For example, a
            // session stored as 2025 but started in March 2024 becomes 2023.
            meta.setPackingSessionSeason(derived);
            corrected++;
        }

        // Nothing changed, so no write is issued.
        if (corrected == 0)
        {
            return Uni.createFrom().item(sessions);
        }

        log.info("Corrected packing session seasons for {} sessions in shed {}", corrected, shed.getName());
        // replaceWith hands back the same list, now holding the new season values, once the save
        // completes.
        return sessionMetaDataService.updateSessionsMetaData(session, shed, sessions)
                               .replaceWith(sessions);
    }

    // Derives the season from the start, planning or end date, in that order of preference
    private Integer resolveSeasonYearFromDate(PackingSessionMetaDataDTO meta)
    {
        // A null entry yields null, the same as an entry with no dates.
        if (meta == null)
        {
            return null;
        }

        OffsetDateTime dt = meta.getPackingSessionStartDate();
        if (dt == null)
        {
            dt = meta.getPackingSessionPlanningDate();
        }
        if (dt == null)
        {
            dt = meta.getPackingSessionEndDate();
        }
        // No date at all gives null, which callers treat as an unknown season and skip.
        if (dt == null)
        {
            return null;
        }

        // Year and month come from the date's own offset, not from UTC. A timestamp near a month
        // boundary therefore falls in the month shown at its stored offset.
        int year = dt.getYear();
        int month = dt.getMonthValue();

        // Example: March 2024 is on or after October 2023 and not after July 2024, so it is season
        // 2023. September 2023 fails the start check and falls through.
        if (isInRange(year, month, SEASON_2023_START_YEAR, SEASON_2023_START_MONTH, SEASON_2023_END_YEAR,
                SEASON_2023_END_MONTH))
        {
            return SEASON_2023;
        }
        // Example: August 2024 and November 2025 are both inside this range; December 2025 is not.
        if (isInRange(year, month, SEASON_2025_START_YEAR, SEASON_2025_START_MONTH, SEASON_2025_END_YEAR,
                SEASON_2025_END_MONTH))
        {
            return SEASON_2025;
        }
        // Dates from October 2023 to November 2025 are all caught above. Only dates before October
        // 2023 make this condition true, and they keep their calendar year: June 2022 gives 2022
        // and September 2023 gives 2023.
        if (year <= SEASON_2025 && !(year == SEASON_2025 && month > SEASON_2025_END_MONTH))
        {
            return year;
        }
        // Any date from December 2025 onward, including later years such as 2027, is labelled
        // 2026.
        return SEASON_2026;
    }

    /**
     * Returns the season of the first entry, in list order, that has any date. With the list
     * sorted newest planning date first, this is the newest planned session that carries a date. A
     * null or empty list, or one in which no entry has a date, falls back to getCurrentSeason.
     */
    private int resolveSeasonYear(List<PackingSessionMetaDataDTO> ordered)
    {
        if (ordered != null)
        {
            for (PackingSessionMetaDataDTO meta : ordered)
            {
                Integer derived = resolveSeasonYearFromDate(meta);
                if (derived != null)
                {
                    return derived;
                }
            }
        }
        return getCurrentSeason();
    }

    /**
     * Inclusive check of a (year, month) pair against a start pair and an end pair, compared year
     * first and month second. Example: (2024, 7) against October 2023 to July 2024 is in range,
     * because 2024 is past 2023 and month 7 is not past month 7 in the end year. (2024, 8) is out
     * of range.
     */
    private boolean isInRange(int year, int month, int startYear, int startMonth, int endYear, int endMonth)
    {
        // A year strictly between the bounds passes regardless of month; the month matters only in
        // the start or end year itself.
        boolean afterStart = year > startYear || (year == startYear && month >= startMonth);
        boolean beforeEnd = year < endYear || (year == endYear && month <= endMonth);
        return afterStart && beforeEnd;
    }
}
