/*
 * Answers "season-session-reports" event-bus messages by finding one farm's packing shed and
 * sending that shed's season session reports to web clients. Inside one reactive transaction it
 * resolves the enterprise, the GraderSystem system and its token, then the farm and shed. Stored
 * reports are published as they are. Otherwise one report is built per packing session from
 * session metadata, timesheets and the farm's pack instructions, then the reports are migrated
 * through the season data service, published, and the shed and farm cache are updated. Publishing
 * writes routing and payload onto the incoming message and sends it through the DataToWebClient
 * publisher, and the request is then answered with success or a 500 failure.
 */
package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.ReportMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Every collaborator is field-injected, and the handler pulls its session factory from the Guice
 * context on each message.
 */
@Log4j2
public class SeasonSessionReportsListener extends DefaultWebServerListener {

    /**
     * The named binding picks the outgoing channel to web clients, and publishReports is its only
     * user.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Supplies the timesheets of each packing session when a report is built.
     */
    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;

    /**
     * Used twice: it loads the farm at the start and refreshes the farm cache after migration.
     */
    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IEnterpriseService<?> enterpriseService;

    /**
     * Returns the metadata list for a shed, with one entry per packing session, which drives
     * report building.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    @Inject
    private IStaffService<?> staffService;

    @Inject
    private IPackingShedService<?> packingShedService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Reads the shed's season, loads stored session reports and performs the migration to resource
     * items.
     */
    @Inject
    private ISeasonDataService seasonDataService;

    /**
     * Runs process in one transaction and answers the request after the transaction Uni settles.
     * Early exits, such as a missing farm or shed, still complete normally, so they too answer
     * success even though nothing is published.
     */
    @VertxEventDefinition("season-session-reports")
    public Uni<Void> handleSeasonSessionReports(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();
        // All reads, the migration and both updates in process share the session this factory
        // opens for the transaction.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> process(session, serverMessage))
                .onItem().invoke(() -> {
                    log.trace("✅ season-session-reports processed successfully");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ season-session-reports failed", err);
                    // Any failure from any step, including an exception thrown while publishing,
                    // ends here as code 500 with the listener name before the error text.
                    message.fail(500, "SeasonSessionReportsListener - " + err.getMessage());
                });
    }

    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message) {
        // Inherited system defaults stand in for IDs the message leaves out, but the defaults are
        // not written back onto the message.
        UUID farmId = message.getFarmId() != null ? message.getFarmId() : getSystemFarmId();
        UUID packshedId = message.getPackshedId() != null ? message.getPackshedId() : getSystemPackingShedId();
        // If either ID is still null, the method completes empty and nothing is published.
        if (farmId == null || packshedId == null) {
            log.warn("⚠️ Farm ID or PackingShed ID missing for season-session-reports; aborting.");
            return Uni.createFrom().voidItem();
        }

        // The steps run strictly in sequence because each lookup needs the one before it: the
        // enterprise by application name, then the GraderSystem system, then its token, then the
        // farm that system and token unlock.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, farmId, system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm or shed ends the chain quietly rather
                                            // than failing the transaction.
                                            if (farm == null) {
                                                log.warn("⚠️ Could not resolve farm {} for season-session-reports", farmId);
                                                return Uni.createFrom().voidItem();
                                            }

                                            PackingShed<?> shed = farm.getPackingShed(packshedId);
                                            if (shed == null) {
                                                log.warn("⚠️ Could not resolve packing shed {} for farm {}", packshedId, farmId);
                                                return Uni.createFrom().voidItem();
                                            }

                                            // The farm's pack instructions are copied once here
                                            // and shared by every session report built below.
                                            List<PackInstruction> basePackInstructions = new ArrayList<>(farm.getAllPackInstructions());

                                            // This leads to one of three branches: migrated
                                            // reports loaded from resource items, inline reports
                                            // published as stored, or reports built from metadata.
                                            return seasonDataService.getSeasonData(session, shed)
                                                    .chain(seasonReport -> {
                                                        // Already migrated: load the stored session reports and publish them
                                                        if (seasonReport != null
                                                                && seasonReport.isMigratedToResourceItems()
                                                                && seasonReport.getSessionReportResourceItems() != null
                                                                && !seasonReport.getSessionReportResourceItems().isEmpty()) {
                                                            // The migrated path needs both the flag and a
                                                            // non-empty resource item list. A migrated season
                                                            // with no items falls through to the later checks.
                                                            return seasonDataService.getAllSessionReports(session, seasonReport)
                                                                    .invoke(reports -> {
                                                                        // A fresh DTO carries the loaded reports, so the
                                                                        // stored season object is not changed.
                                                                        SeasonReportDTO populated = new SeasonReportDTO();
                                                                        populated.setYear(seasonReport.getYear());
                                                                        populated.setMigrated(true);
                                                                        populated.setSessionReportResourceItems(seasonReport.getSessionReportResourceItems());
                                                                        populated.setSessionReports(reports);
                                                                        publishReports(message, populated);
                                                                    })
                                                                    .replaceWithVoid();
                                                        }
                                                        // Here the stored season object itself becomes the
                                                        // published payload.
                                                        if (seasonReport != null
                                                                && seasonReport.getSessionReports() != null
                                                                && !seasonReport.getSessionReports().isEmpty()) {
                                                            publishReports(message, seasonReport);
                                                            return Uni.createFrom().voidItem();
                                                        }

                                                        // Nothing stored yet: build the reports from the session metadata
                                                        return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                .chain(staffToken -> staffService.getAllStaff(session, farm, system, staffToken)
                                                                        .chain(allStaff -> {
                                                                            // This point is reached when the season is null or
                                                                            // holds no reports, and a second GraderSystem token
                                                                            // is fetched for the staff lookup.
                                                                            Map<String, PackingStaff> staffByString = new HashMap<>();
                                                                            Map<Integer, PackingStaff> staffByInt = new HashMap<>();
                                                                            indexStaff(new ArrayList<>(allStaff), staffByString, staffByInt);

                                                                            // A null metadata list counts as empty. The build
                                                                            // then still runs: it migrates and publishes a
                                                                            // season with zero session reports.
                                                                            return sessionMetaDataService
                                                                                    .getPackingShedSessionMetaData(session, shed.getId())
                                                                                    .onItem().ifNull().continueWith(Collections::emptyList)
                                                                                    .chain(metaList -> buildAndPublishReports(
                                                                                            session, message, shed, basePackInstructions,
                                                                                            staffByString, staffByInt, metaList,
                                                                                            system, identityToken, farmId, farm));
                                                                        }));
                                                    });
                                        }))));
    }

    private Uni<Void> buildAndPublishReports(
            Mutiny.Session session,
            UWEServerMessage message,
            PackingShed<?> shed,
            List<PackInstruction> basePackInstructions,
            Map<String, PackingStaff> staffByString,
            Map<Integer, PackingStaff> staffByInt,
            List<PackingSessionMetaDataDTO> metaList,
            ISystems<?, ?> system,
            UUID identityToken,
            UUID farmId,
            Farm<?> farm
    ) {
        // Working on a copy leaves the caller's list alone. Entries without a session ID are
        // dropped because buildSessionReport looks each session up by that ID.
        List<PackingSessionMetaDataDTO> ordered = new ArrayList<>(metaList);
        ordered.removeIf(Objects::isNull);
        ordered.removeIf(m -> m.getPackingSessionId() == null);
        // Newest planning date first, sessions without a date last
        ordered.sort(Comparator.comparing(
                PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
                Comparator.nullsLast(Comparator.reverseOrder())
        ));

        // Reports are built one after another in sorted order, so the collected list keeps the
        // newest-first order, and the shared Mutiny.Session is never used by two operations at
        // once. For planning dates d1 < d2 plus one null date, the order is d2, d1, null.
        return Multi.createFrom().iterable(ordered)
                .onItem().transformToUniAndConcatenate(meta -> buildSessionReport(
                        session, meta, shed, basePackInstructions, staffByString, staffByInt))
                .collect().asList()
                .chain(dtos -> {
                    // Null results are removed so the published list holds only built reports.
                    dtos.removeIf(Objects::isNull);
                    SeasonReportDTO seasonReport = new SeasonReportDTO();
                    // The year comes from the inherited current-season value, not from any stored
                    // season.
                    seasonReport.setYear(getCurrentSeason());
                    seasonReport.setSessionReports(dtos);
                    // Migration receives the built reports. The returned season is published
                    // with the reports on a season object of its own, and the shed update follows.
                    return seasonDataService.migrateToResourceItems(session, shed, seasonReport)
                            .chain(migrated -> {
                                // The reports are attached to the published copy only, so emptying
                                // the migrated season's list before the shed and farm cache are
                                // updated leaves what was published whole.
                                SeasonReportDTO populated = new SeasonReportDTO();
                                // Year and resource items come from the migrated season, but the
                                // report list is the one built here.
                                populated.setYear(migrated.getYear());
                                populated.setMigrated(true);
                                populated.setSessionReportResourceItems(migrated.getSessionReportResourceItems());
                                populated.setSessionReports(dtos);
                                // Clients receive the data before the shed and farm updates run.
                                // If either update fails, the request is still answered with 500
                                // after the publish.
                                publishReports(message, populated);
                                migrated.setSessionReports(new ArrayList<>());
                                // The shed is saved by farm ID and shed name, and only after that
                                // does the farm cache refresh, so the cache reflects the saved
                                // shed.
                                return packingShedService.updatePackshed(session, farmId, shed.getName(), shed, system, identityToken)
                                        .chain(() -> {
                                            return farmService.updateCache(session, farmId, farm, system, identityToken);
                                        });
                            })
                            .replaceWithVoid();
                });
    }

    /**
     * Loads the packing session, then its timesheets (null becomes empty), and maps them with the
     * shed and pack instructions into one report.
     */
    private Uni<SessionReportDTO> buildSessionReport(Mutiny.Session session,
                                                     PackingSessionMetaDataDTO meta,
                                                     PackingShed<?> shed,
                                                     List<PackInstruction> basePackInstructions,
                                                     Map<String, PackingStaff> staffByString,
                                                     Map<Integer, PackingStaff> staffByInt) {
        return packingSessionService.getSession(session, meta.getPackingSessionId())
                .chain(packingSession -> staffTimesheetService.getTimesheets(session, meta.getPackingSessionId())
                        .onItem().ifNull().continueWith(Collections::emptyList)
                        .onItem().transform(timesheets -> {
                            // Each report gets its own copy of the shared list, so any change made
                            // to it during mapping stays with that report.
                            List<PackInstruction> packInstructions = new ArrayList<>(basePackInstructions);
                            return ReportMappings.INSTANCE.toSessionReportDTO(
                                    packingSession,
                                    meta.getPackingSessionId(),
                                    timesheets,
                                    shed,
                                    packInstructions
                            );
                        }));
    }

    /**
     * Fills two lookups for the same staff: one keyed by the integer staff number and one keyed by
     * its text form. If two staff share a number, the later one wins in both maps.
     */
    private void indexStaff(List<PackingStaff> allStaff,
                            Map<String, PackingStaff> staffByString,
                            Map<Integer, PackingStaff> staffByInt) {
        // A null list leaves both maps empty.
        if (allStaff == null) return;
        for (PackingStaff staff : allStaff) {
            if (staff == null) {
                continue;
            }
            Integer staffNumber = staff.getStaffId();
            // Staff without a number cannot be keyed and are skipped.
            if (staffNumber == null) {
                continue;
            }
            staffByInt.put(staffNumber, staff);
            // The key comes from an Integer, so it never has leading zeros: 42 gives "42", and
            // stripping changes nothing. Only number 0 differs, because it strips to an empty key
            // and is stored under that as well.
            String key = String.valueOf(staffNumber);
            staffByString.put(key, staff);
            // Also index the number without leading zeros
            String stripped = key.replaceFirst("^0+", "");
            if (!stripped.equals(key)) {
                staffByString.put(stripped, staff);
            }
        }
    }

    /**
     * Sets group routing and the payload on the message and publishes it to DataToWebClient.
     * Calling it again replaces the previous "data" entry.
     */
    private void publishReports(UWEServerMessage message, SeasonReportDTO seasonReport) {
        // The incoming request message is reused, so any other fields it carried go out with the
        // reports.
        message.setGroupName("season-session-reports");
        message.setSendToGroup(true);
        // The first call may swap in a HashMap copy. The second call then finds that HashMap and
        // returns the same map.
        ensureMutableData(message).put("listener-name", "season-session-reports");
        ensureMutableData(message).put("data", seasonReport);
        dataToWebClientPublisher.publish(message);
    }

    // Replaces the message data with a HashMap copy when it is not already one
    private Map<String, Object> ensureMutableData(UWEServerMessage message) {
        // Any HashMap, subclasses included, is changed in place. Other map types, such as
        // unmodifiable ones, are copied so the puts cannot fail.
        Map<String, Object> current = message.getData();
        HashMap<String, Object> mutable = (current instanceof HashMap<?, ?> existing)
                ? (HashMap<String, Object>) existing
                : new HashMap<>(current);
        // Identity comparison: setData runs only when a copy was made, so an existing HashMap is
        // never reassigned.
        if (current != mutable) {
            message.setData(mutable);
        }
        return mutable;
    }
}
