/*
 * Turns a "GraderStartSimulationTask" event-bus request into one group of start-simulation serial
 * messages per COM port. The handler opens a Hibernate Reactive transaction and passes the message
 * body to processStartSimulation. That method loads the farm and packing shed, asks the inherited
 * selection logic for graders, and builds a SetSimulationMode message for each enabled grader on
 * the COM port of the server that hosts it. Port configs and message lists are gathered in two
 * TreeMaps keyed by port number, then handed to the MultiTimedComPortSender singleton. The handler
 * replies "success" whenever the chain completes, early returns included, and fails with code 500
 * otherwise.
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Event listener for grader start simulation tasks
 */
public class StartSimulationGradersListener extends DefaultGraderSelectListener {

    private static final Logger log = LogManager.getLogger(StartSimulationGradersListener.class);

    /**
     * Handles grader start simulation tasks
     *
     * @param message UWEServerMessage containing start simulation task details
     * @return a Uni that completes once the task has been processed
     */
    @VertxEventDefinition("GraderStartSimulationTask")
    public Uni<Void> handleGraderStartSimulationTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader start simulation task event received");

        // The session factory is looked up from the Guice context on each event instead of being
        // held in a field.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // withTransaction commits when the returned Uni completes and rolls back when it fails, so
        // an exception thrown anywhere in the processing chain ends up in the failure branch
        // below.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processStartSimulation(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader start simulation task", err);
                    // The failure text joins the event name and the cause's message; a cause with
                    // no message gives the suffix "null" through string concatenation.
                    message.fail(500, "GraderStartSimulationTask - " + err.getMessage());
                });
    }

    /**
     * Processes the start grader simulation task from a UWEServerMessage
     */
    private Uni<Void> processStartSimulation(Mutiny.Session session, UWEServerMessage message) {
        // The session hash code only tags the log line, so entries from one transaction can be
        // matched up.
        log.debug("🔄 Processing start simulation for session: {}", session.hashCode());

        // Validate required data
        if (message.getFarmId() == null) {
            // Returning a completed void Uni rather than a failure means the caller still gets
            // "success" for a request with no farm ID; the same holds for each early return below.
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Get farm and validate
        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    // farmService is inherited from DefaultGraderSelectListener; a null farm ends
                    // processing before any port is touched.
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    // Get packing shed and validate
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // processMessage is inherited and runs on the body before getSelectedGraders,
                    // also inherited, reads the same message.
                    processMessage(message);

                    // Get selected graders
                    List<GraderDTO> graders = getSelectedGraders(message);
                    // An empty selection stops here, so no sender is created and nothing is
                    // enqueued.
                    if (graders.isEmpty()) {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }

                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                    // Prepare per-port specs and per-port configs
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                    // TreeMaps keep ports in ascending order, so senders are created and groups
                    // are passed in port order; ports 7 and 3 are visited as 3, then 7.
                    Map<Integer, Config> perPortConfigs = new TreeMap<>();

                    for (GraderDTO grader : graders) {
                        // A disabled grader is left out of both maps, so a port whose graders are
                        // all disabled gets neither a sender nor a group.
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        // Get server and COM port information
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        // The grader number maps to a server number through the shed's location
                        // table, and that server's connection decides the port. An exception here,
                        // outside the try below, fails the whole chain, and the handler answers
                        // 500.
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();

                        // Build MessageSpec for this grader and place it into the per-COM-port list
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        // Capture per-COM-port Config (port-level defaults). Best-effort semantics.
                        try {
                            // Retry, delay and timeout each fall back on their own. A server that
                            // sets only a retry of 4 yields Config(4, 3000, 5000).
                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay().longValue() : 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout().longValue() : 5000L;
                            // put overwrites, so when several enabled graders share a port, the
                            // port's sender config comes from the last one processed. Each message
                            // still uses its own server's values, because it reads the map right
                            // after this put.
                            perPortConfigs.put(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(retry, delayMs, timeoutMs));
                        } catch (Throwable ignored) {
                            // putIfAbsent keeps any config an earlier grader stored for the port,
                            // and adds the defaults only when none is there, so the get that
                            // follows always finds an entry.
                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L));
                        }

                        // Built from the values the config block chose, so a server without
                        // properties gets the same defaults as its port.
                        Config config = perPortConfigs.get(comPort);
                        // The retry count goes into both the second and fourth constructor
                        // positions, beside delay, timeout, COM port and the server's own number.
                        za.co.uweassist.messaging.client.graders.SetSimulationMode cs = new za.co.uweassist.messaging.client.graders.SetSimulationMode(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber()
                        );
                        cs.setInterval(za.co.uweassist.messaging.client.graders.SetSimulationMode.SimulationFilterModes.FilterFast);
                        cs.setMode(true);
                        cs.setGraderNumber(grader.getGraderNumber());
                        // Called after interval, mode and grader number are set, so every setting
                        // is in place when the message is generated.
                        cs.generateMessage();

                        // Add to the per-COM-port list (already generated)
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                        log.debug("➕ Added start simulation task for grader: {}", grader.getGraderNumber());
                    }

                    // Enqueue start simulation as a single group per COM port
                    message.setSuccess(true);
                    // Any throwable from sender creation or enqueueing becomes a failed Uni. It is
                    // logged here, logged again by the chain's onFailure, and reported to the
                    // caller as a 500.
                    try {
                        // Ensure per-COM-port senders exist with their configs (best-effort)
                        for (Map.Entry<Integer, com.guicedee.activitymaster.cerialmaster.client.Config> e : perPortConfigs.entrySet()) {
                            // A sender is fetched or created for each port before enqueueing,
                            // using that port's collected config; the fallback config below
                            // travels only with the groups.
                            com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.getInstance()
                                    .getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // Fallback Config passed along with the groups
                        com.guicedee.activitymaster.cerialmaster.client.Config baseConfig = new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L);
                        // When every selected grader was disabled, both maps are empty and this is
                        // still called, with an empty map, under the name "Start Simulation".
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Start Simulation", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("❌ Failed to enqueue start simulation groups", t);
                        return Uni.createFrom().failure(t);
                    }
                    log.trace("✅ Successfully processed start simulation task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> {
                    // This only logs; the failure still propagates to the handler, which logs it
                    // again and fails the message.
                    log.error("❌ Error processing start simulation: {}", err.getMessage(), err);
                });
    }
}
