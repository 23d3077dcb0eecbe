/*
 * Answers a drill-down request for one packing session by loading the session, its staff
 * timesheets, and the farm, packing shed and pack instructions reached through the enterprise's
 * GraderSystem, then mapping them into a SessionReportDTO. The event handler opens a reactive
 * Hibernate transaction, and process runs the whole lookup chain inside it. The same incoming
 * UWEServerMessage is then rewritten in place and republished on the DataToWebClient publisher.
 * The message's data map is shared across those rewrites, which is why ensureMutableData wraps
 * every put.
 */
package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.ReportMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.SessionReportDTO;

/**
 * Handles the "session-drillable-results" event. Builds a SessionReportDTO for the requested (or system) packing
 * session and forwards the message to the web client group `session-drillable-results` with listener name
 * `session-drillable-results`.
 */
@NoArgsConstructor
@Log4j2
public class SessionDrillableResultsListener extends DefaultWebServerListener {

    /**
     * Receives the rewritten incoming message itself, not a newly built one.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @Inject
    private IStaffTimesheetService<?> staffTimesheetService;
    @Inject
    private IFarmService<?> farmService;
    @Inject
    private IEnterpriseService<?> enterpriseService;

    /**
     * Returns the message's data map in a form that accepts put. A HashMap is returned as is, and
     * any other map is copied into a new HashMap that replaces the message's data. Because the
     * copy is stored back, later calls see a HashMap and reuse it, so all three puts in process
     * land in one map. For example, an unmodifiable map is copied once on the first call and
     * reused on the second and third.
     */
    private Map<String, Object> ensureMutableData(UWEServerMessage message) {
        Map<String, Object> current = message.getData();
        Map<String, Object> mutable = current instanceof HashMap ? current : new HashMap<>(current);
        // Replace the message data with a fresh mutable map if it wasn't already mutable
        if (current != mutable) {
            message.setData(mutable);
        }
        return mutable;
    }


    @VertxEventDefinition("session-drillable-results")
    public Uni<Void> handleSessionDrillableResults(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The invoke callbacks only observe the outcome: a success replies "success", and a
        // failure still propagates after replying with code 500 and the error text.
        return sessionFactory.withTransaction(session -> process(session, serverMessage))
            .onItem().invoke(() -> {
                log.trace("✅ session-drillable-results processed successfully");
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("❌ session-drillable-results failed", err);
                message.fail(500, "SessionDrillableResultsListener - " + err.getMessage());
            });
    }
    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message) {
        var packingSessionId = message.getPackingSessionId();
        // Falls back to the system-wide packing session when the request names none.
        if (packingSessionId == null) packingSessionId = IUWESystem.getSystemPackingSessionIdStatic();

        if (packingSessionId == null) {
            // Without a packing session id we can't fetch session data. Return early and do not publish to clients.
            log.warn("⚠️ No packing session ID provided for session-drillable-results; skipping publish.");
            return io.smallrye.mutiny.Uni.createFrom().voidItem();
        }

        var finalPackingSessionId = packingSessionId;
        // Every step uses the same reactive session, in order: packing session, timesheets,
        // enterprise by application name, GraderSystem system, then its token. A null timesheet
        // result becomes an empty list, so the mapper never receives null for it. A failure at any
        // step skips the rest and surfaces as the handler's 500 reply.
        return packingSessionService.getSession(session, finalPackingSessionId)
            .chain(packingSession -> staffTimesheetService.getTimesheets(session, finalPackingSessionId)
                .onItem().ifNull().continueWith(Collections.emptyList())
                .chain(timesheets -> enterpriseService.getEnterprise(session, za.co.uweassist.config.BootConfigServer.applicationName)
                    .chain(enterprise -> IActivityMasterService.getISystem(session,"GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> {
                                // Fetch farm. If no farm id is known, continue with a null farm.
                                UUID farmId = packingSession.getFarmId() != null ? packingSession.getFarmId() : getSystemFarmId();
                                // A missing farm id yields a null item rather than a failure, so
                                // the next step still runs and builds a report with no shed and no
                                // pack instructions.
                                if (farmId == null) return io.smallrye.mutiny.Uni.createFrom().nullItem();
                                return farmService.getFarm(session, farmId, system, identityToken);
                            })
                            .chain(farm -> {
                                PackingShed<?> shed = null;
                                if (farm != null) {
                                    // The shed uses the same fallback as the farm, first the
                                    // session's own shed id and then the system shed id, and is
                                    // looked up only on a farm that was found.
                                    UUID shedId = packingSession.getPackshedId() != null ? packingSession.getPackshedId() : getSystemPackingShedId();
                                    if (shedId != null) {
                                        shed = farm.getPackingShed(shedId);
                                    }
                                }

                                // Copies the farm's pack instructions into a new list; with no
                                // farm, an empty list is passed, so the mapper always gets a list.
                                java.util.List<za.co.uweassist.client.packinstruction.PackInstruction> packInstructions = farm != null
                                        ? new java.util.ArrayList<>(farm.getAllPackInstructions())
                                        : java.util.Collections.emptyList();

                                // Passes the resolved id, not one read back from packingSession,
                                // so the report carries the id actually used, including the system
                                // fallback.
                                SessionReportDTO dto = ReportMappings.INSTANCE.toSessionReportDTO(
                                        packingSession, finalPackingSessionId, timesheets, shed, packInstructions);

                                // Ensure socket id propagation
                                ensureMutableData(message).put("socketId", message.getSocketId());

                                // Routes the forwarded message to the web client group of the same
                                // name.
                                message.setGroupName("session-drillable-results");
                                message.setSendToGroup(true);

                                // Prepare forwarded message to web client
                                ensureMutableData(message).put("listener-name", "session-drillable-results");
                                ensureMutableData(message).put("data", dto);
                                message.setSendToGroup(true);
                                message.setGroupName("session-drillable-results");

                                // Publish to DataToWebClient on event bus
                                dataToWebClientPublisher.publish(message);
                                // Completes as soon as publish has been called.
                                return io.smallrye.mutiny.Uni.createFrom().voidItem();
                            })))));
    }
}
