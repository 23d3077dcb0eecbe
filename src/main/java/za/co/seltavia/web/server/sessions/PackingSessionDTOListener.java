/*
 * Answers "PackingSessionDataFetch" event-bus requests by building a packing session DTO and
 * publishing it to the PackingSessionDataFetch client group. Inside one reactive Hibernate
 * transaction it resolves the packing session ID, falling back to the system session. It then
 * chains the enterprise, GraderSystem system and token lookups, loads the farm and hands off to
 * processSession. processSession fills missing line pack-instruction groups from their stations,
 * maps the session and its lines, attaches missing-grader lists, filters and sorts the lines, and
 * publishes the result on DataToWebClient.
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;

@Log4j2
public class PackingSessionDTOListener extends DefaultWebServerListener {

    @Inject
    private IFarmService<?> farmService;

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;



    /**
     * Ensure message.data is a mutable Map.
     */
    private java.util.Map<String, Object> ensureMutableData(UWEServerMessage message){
        java.util.Map<String, Object> current = message.getData();
        if(current instanceof java.util.HashMap){
            return current;
        }
        java.util.HashMap<String, Object> mutable = new java.util.HashMap<>(current);
        message.setData(mutable);
        return mutable;
    }

    @VertxEventDefinition("PackingSessionDataFetch")
    public Uni<Void> handlePackingSessionDataFetch(Message<UWEServerMessage> message) {
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The handler replies only after the transaction finishes. invoke passes a failure on, so
        // the returned Uni also fails after message.fail sends 500.
        return sessionFactory.withTransaction(session -> processPackingSessionDataFetch(session,message.body()))
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed packing session data fetch event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process packing session data fetch event", err);
                    message.fail(500, "PackingSessionDTOListener - " + err.getMessage());
                });

    }

    private Uni<Void> processPackingSessionDataFetch(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing packing session data fetch with session: {}", session.hashCode());

        // Without a farm ID nothing is published, and the event still replies success.
        if (message.getFarmId() == null) {
            log.error("⚠️ No farm ID provided in message");
            return Uni.createFrom().voidItem();
        }

        // Resolve packing session id from message or system fallback
        java.util.UUID packingSessionId = message.getPackingSessionId();
        if (packingSessionId == null) {
            packingSessionId = za.co.uweassist.config.IUWESystem.getSystemPackingSessionIdStatic();
        }
        // Reached only when both the message and the system fallback lack an ID. Like a missing
        // farm ID, it ends with success and no publish.
        if (packingSessionId == null) {
            log.warn("⚠️ No packing session ID available for data fetch; skipping.");
            return Uni.createFrom().voidItem();
        }

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        java.util.UUID finalPackingSessionId = packingSessionId;
        // Each lookup runs after the previous one completes, in the same session. Any failure
        // stops the chain and fails the event. Of these results, only the farm reaches
        // processSession.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), null)
                                        .chain(farm -> processSession(session, message, farm, finalPackingSessionId)))));
    }

    /**
     * The session is loaded by ID, and all DTO work then runs in one synchronous step. The farm
     * supplies the system packing shed used for the missing-grader checks.
     */
    private Uni<Void> processSession(Mutiny.Session session, UWEServerMessage message, Farm<?> farm, java.util.UUID packingSessionId) {
        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession ->
        {
            // Reconcile pack-instruction group assignment across station links.
            // - If line.packInstructionGroup == null/id == null, pick stations in order and take the first
            //   non-null station.packInstructionGroup and assign it to the line.
            // - If line already has a group, it is left as is.
            // This is done immediately before DTO mapping.
            for (var line : packingSession.getLines()) {
                // Example: a line with no group whose stations hold null, G1 and G2 ends with G1,
                // since setLine turns false after the first assignment.
                boolean setLine = line.getPackInstructionGroup() == null || line.getPackInstructionGroup().getId() == null;
                for (za.co.uweassist.client.graders.Station<?> station : line.getStations()) {
                    if (station.getPackInstructionGroup() != null) {
                        if (setLine) {
                            line.setPackInstructionGroup(station.getPackInstructionGroup());
                            setLine = false;
                        }
                    }
                }
            }
            // Build packing session DTO using mappings
            var packingSessionDto = za.co.seltavia.web.server.PackingSessionMappings.INSTANCE.toPackingSessionDTO(packingSession);

            // Rebuild the DTO lines from the domain lines
            if (packingSessionDto != null && packingSessionDto.getLines() != null) {
                // Lines are remapped one by one from the domain session, in domain order,
                // replacing the list the session mapping produced. The old size is only a capacity
                // hint.
                var sessionDomainLines = packingSession.getLines();
                java.util.ArrayList<za.co.uweassist.web.dto.session.PackingSessionLineDTO> remappedLines = new java.util.ArrayList<>(packingSessionDto.getLines().size());
                for (SessionLine domainLine : sessionDomainLines) {
                    remappedLines.add(za.co.seltavia.web.server.PackingSessionMappings.INSTANCE.toLineDTO(domainLine));
                }
                packingSessionDto.setLines(remappedLines);
            }

            // Per-line freshly computed MissingGraders using assigned group
            za.co.uweassist.client.packshed.PackingShed<?> shed = farm.getSystemPackingShed();
            // Lines without a group DTO are skipped. A null or malformed DTO id is caught and
            // skips the line, as does a domain line or assigned group that is not found.
            if (shed != null && packingSessionDto.getLines() != null) {
                for (var lineDto : packingSessionDto.getLines()) {
                    if (lineDto.getPackInstructionGroupDTO() == null) continue;
                    java.util.UUID lineId = null;
                    try { lineId = java.util.UUID.fromString(lineDto.getId()); } catch (Throwable ignore) { lineId = null; }
                    za.co.uweassist.client.session.SessionLine domainLine = null;
                    if (lineId != null) {
                        domainLine = packingSession.getLine(lineId);
                    }
                    var group = domainLine != null ? domainLine.getAssignedPackInstructionGroup() : null;
                    if (group == null) continue;
                    var missing = group.getMissingGraderDetails(shed);
                    if (missing != null && !missing.isEmpty()) {
                        // Each missing grader becomes a GraderDTO, in the order
                        // getMissingGraderDetails returns them.
                        java.util.ArrayList<za.co.uweassist.web.dto.GraderDTO> list = new java.util.ArrayList<>(missing.size());
                        for (za.co.uweassist.client.graders.Grader g : missing) {
                            // Prefer the live instance from the shed by GraderNumber when available
                            za.co.uweassist.client.graders.Grader sys = shed.getGrader(g.getGraderNumber());
                            if (sys == null) {
                                sys = g; // fall back to the value produced by getMissingGraderDetails
                            }
                            list.add(za.co.seltavia.web.server.TypeMappings.INSTANCE.toGraderDTO(sys));
                        }
                        lineDto.getPackInstructionGroupDTO().setMissingGraders(list);
                    } else {
                        // Explicitly clear the missing graders
                        lineDto.getPackInstructionGroupDTO().setMissingGraders(java.util.Collections.emptyList());
                    }
                }
            }
            // remove lines with no stations or a null first station
            packingSessionDto.getLines().removeIf(line -> line.getStations().isEmpty() || line.getStations().get(0) == null);
            // sort lines by first station number
            packingSessionDto.getLines().sort(java.util.Comparator.comparing(line -> line.getStations().get(0).getStationNumber()));

            // Configure for client delivery and publish DTO once
            ensureMutableData(message).put("socketId", message.getSocketId());
            // Only the first ensureMutableData call may replace the map; these later calls write
            // into that same map.
            ensureMutableData(message).put("listener-name", "PackingSessionDataFetch");
            ensureMutableData(message).put("data", packingSessionDto);
            // Delivery goes to the PackingSessionDataFetch group rather than only the requesting
            // socket, though socketId is still carried in data.
            message.setSendToGroup(true);
            message.setGroupName("PackingSessionDataFetch");


            // The request message itself is published, with data holding socketId, listener-name
            // and the DTO alongside any entries the request already had.
            dataToWebClientPublisher.publish(message);

                    log.debug("✅ Successfully processed session sending for farm: {}", farm.getName());
            // The void item lets the outer transaction complete and the handler reply success.
            return Uni.createFrom().voidItem();
        });
    }

}
