package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.ResetGrader;
import za.co.uweassist.messaging.client.graders.SetSimulationMode;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Event listener for stopping grader system simulation tasks.
 * <p>
 * This component listens for Vert.x event bus messages related to stopping the grader system
 * simulation. It processes these messages within reactive transaction contexts and prepares/sends
 * the appropriate messages to COM ports for execution.
 * <p>
 * The stop simulation process involves two main steps:
 * <ol>
 *     <li>Disabling simulation mode on all selected grading systems</li>
 *     <li>Sending a reset command to each selected grader</li>
 * </ol>
 */
@Log4j2
public class StopSimulationGradersListener extends DefaultGraderSelectListener {

    /**
     * Handles the stop simulation task for graders.
     * <p>
     * This method listens for Vert.x event bus messages on the "GraderStopSimulationTask"
     * endpoint. When a message is received, it processes the stop simulation request within a
     * reactive transaction context.
     *
     * @param message The Vert.x message containing the stop simulation task details
     * @return A Uni that completes when the stop simulation task has been processed
     */
    @VertxEventDefinition("GraderStopSimulationTask")
    public Uni<Void> handleGraderStopSimulationTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader stop simulation task event received");

        // The session factory is fetched from the Guice context on each event.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The stop work runs in one reactive transaction. The reply "success" is sent on
        // completion, and any failure maps to a 500 fail reply carrying the error text.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processStopSimulation(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader stop simulation task", err);
                    message.fail(500, "GraderStopSimulationTask - " + err.getMessage());
                });
    }

    /**
     * Processes the stop simulation task within a reactive session context.
     * <p>
     * This method:
     * <ol>
     *     <li>Validates the message contains required parameters (farmId and packshedId)</li>
     *     <li>Finds the farm and packing shed</li>
     *     <li>Retrieves the selected graders</li>
     *     <li>For each grader, creates two messages:
     *         <ol>
     *             <li>A SetSimulationMode message to disable simulation mode</li>
     *             <li>A ResetGrader message to reset the grader</li>
     *         </ol>
     *     </li>
     *     <li>Enqueues the messages to the appropriate COM ports for execution</li>
     * </ol>
     *
     * @param session The Hibernate session for database operations
     * @param message The server message containing the stop simulation task details
     * @return A Uni that completes when the stop simulation task has been processed
     */
    private Uni<Void> processStopSimulation(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🛑 Processing stop simulation for session: {}", session.hashCode());

        // A missing ID, farm, shed or grader selection ends the work with an empty item, which
        // still produces a "success" reply.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm is looked up with a null system and an empty identity token array. Only the
        // farm and shed IDs from the message drive this lookup.
        return farmService.getFarm(session, message.getFarmId(), null, new java.util.UUID[]{})
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // processMessage runs before getSelectedGraders, which reads the selection
                    // from the processed message.
                    processMessage(message);
                    List<GraderDTO> graders = getSelectedGraders(message);

                    if (graders.isEmpty()) {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }

                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                    // The TreeMap sends port groups in ascending COM port order. Each port's list
                    // keeps the order in which messages were added.
                    Map<Integer, List<com.guicedee.activitymaster.cerialmaster.client.MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                    java.util.Map<Integer, com.guicedee.activitymaster.cerialmaster.client.Config> perPortConfigs = new java.util.TreeMap<>();

                    // This first pass queues every SetSimulationMode message. Because the reset
                    // messages are added in a second, separate pass, every simulation-off message
                    // on a port comes before any reset on that port.
                    for (GraderDTO grader : graders) {
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        try {
                            // Defaults are 2 retries, a 3000 ms delay and a 5000 ms timeout. put
                            // overwrites, so on a shared port the last enabled grader in this pass
                            // sets the config.
                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                            perPortConfigs.put(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {
                            // On an exception, the defaults are stored only if the port has no
                            // config yet.
                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L));
                        }
                        // The message takes the port config just chosen, so null properties or
                        // null timing values get the same defaults here.
                        var config = perPortConfigs.get(comPort);
                        SetSimulationMode cs = new SetSimulationMode(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(), comPort, server.getServerNumber());
                        // Mode false together with FilterOff turns simulation off for this grader
                        // number.
                        cs.setMode(false);
                        cs.setInterval(SetSimulationMode.SimulationFilterModes.FilterOff);
                        cs.setGraderNumber(grader.getGraderNumber());
                        // generateMessage is called before queueing, so the built form is ready
                        // when the sender takes the message.
                        cs.generateMessage();
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                        log.debug("➕ Added stop simulation task for grader: {}", grader.getGraderNumber());
                    }


                    // The second pass repeats the same grader filter and server lookup, so resets
                    // go to exactly the graders that received the simulation-off message.
                    for (GraderDTO grader : graders) {
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        try {
                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                            // putIfAbsent means this pass never changes a config set in the first
                            // pass. It only fills in ports that are not yet present, which cannot
                            // happen for graders that passed the same filter.
                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {
                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L));
                        }
                        var config = perPortConfigs.get(comPort);
                        ResetGrader cs = new ResetGrader(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(), comPort, server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                        log.debug("➕ Added reset task for grader: {}", grader.getGraderNumber());
                    }


                    // Success is set before enqueueing. An enqueue failure fails the task, so the
                    // caller receives a failure.
                    message.setSuccess(true);
                    try {
                        // Each port's sender is created or fetched with its own config before the
                        // groups are queued. The base config covers any port without a prepared
                        // sender.
                        for (var e : perPortConfigs.entrySet()) {
                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // The base config matches the per-port defaults: 2 retries, a 3000 ms
                        // delay and a 5000 ms timeout.
                        var baseConfig = new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L);
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName(
                                "Stop Simulation",
                                comMessageSpecs,
                                baseConfig
                        );
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("❌ Failed to enqueue stop simulation groups", t);
                        return Uni.createFrom().failure(t);
                    }
                    log.trace("✅ Successfully processed stop simulation task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> log.error("❌ Error processing stop simulation: {}", err.getMessage(), err));
    }
}
