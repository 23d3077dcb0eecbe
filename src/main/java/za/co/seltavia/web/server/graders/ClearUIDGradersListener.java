/*
 * Handles the "GraderClearUIDBufferTask" event-bus message by loading the farm and packing shed
 * the message names, then building one ClearUIDFifoBuffers command for each enabled selected
 * grader. Commands are grouped by the COM port of each grader's server, and a sender is ensured
 * for each port with that port's timing config before all groups are queued together under one
 * name. The handler runs the work inside a reactive transaction and replies "success" when it
 * completes, or fails the message with code 500 when any step fails.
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
import za.co.uweassist.messaging.client.graders.ClearUIDFifoBuffers;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * farmService, processMessage and getSelectedGraders are not declared here, so they come from
 * DefaultGraderSelectListener.
 */
public class ClearUIDGradersListener extends DefaultGraderSelectListener {
    private static final Logger log = LogManager.getLogger(ClearUIDGradersListener.class);

    /**
     * The annotation binds this method to the event address; the reply goes out only after the
     * transaction has finished, so "success" is never sent for a transaction that failed.
     */
    @VertxEventDefinition("GraderClearUIDBufferTask")
    public Uni<Void> handleGraderClearUIDBufferTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader clear UID buffer task event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Every early exit in processClearUIDBuffer completes with no item rather than failing, so
        // missing IDs, an unknown farm or shed, or an empty selection all still get the "success"
        // reply.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processClearUIDBuffer(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    // Reached for any failure, from the farm lookup, a grader whose server can't
                    // be resolved, or the enqueue; the transaction has already been rolled back by
                    // then.
                    log.error("❌ Failed to process grader clear UID buffer task", err);
                    message.fail(500, "GraderClearUIDBufferTask - " + err.getMessage());
                });
    }

    /**
     * Completes with no item on every skip path; it fails only when the farm lookup fails,
     * building a grader's message throws, or the enqueue throws.
     */
    private Uni<Void> processClearUIDBuffer(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🧹 Processing clear UID buffer for session: {}", session.hashCode());

        // Both ID checks run before any database call, so an incomplete message costs no query.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm arrives through chain, so the rest of the steps run only once it has loaded;
        // the third argument is passed as null.
        return farmService.getFarm(session, message.getFarmId(), null)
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

                    // Runs only after the farm and shed have resolved, and before
                    // getSelectedGraders reads the selection from the same message.
                    processMessage(message);

                    // Group one clear UID buffer message per selected grader by COM port
                    List<GraderDTO> graders = getSelectedGraders(message);
                    if (graders.isEmpty()) {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }

                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());


                    // TreeMaps keep the COM ports in ascending order, so graders on ports 5, 2 and
                    // 5 give a group for port 2 and then port 5, with both port-5 commands in one
                    // list in grader order.
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                    Map<Integer, Config> perPortConfigs = new TreeMap<>();


                    for (GraderDTO grader : graders) {
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }
                        // Grader number maps to a server number, and that server's connection
                        // gives the COM port; this happens outside the try below, so if getServer
                        // yields null the next line throws and fails the whole task.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        // Each setting falls back on its own: properties with retry 4 but no delay
                        // or timeout give Config(4, 3000, 5000).
                        try {
                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry(): 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay(): 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout(): 5000L;
                            // put overwrites, so with several graders on one port the last one
                            // processed sets that port's sender config, while the commands built
                            // earlier keep the values that were current at their turn.
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {

                            // Fallback defaults
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }
                        // Use the port config chosen above for this grader
                        Config config = perPortConfigs.get(comPort);
                        // The timing values are read back from the map, so a grader whose
                        // properties threw uses the config its port already had, or the defaults.
                        ClearUIDFifoBuffers cs = new ClearUIDFifoBuffers(config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                        comPort, server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();
                        // computeIfAbsent creates a port's list on first use, so each port appears
                        // once as a group.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

                        log.debug("➕ Added clear UID buffer task for grader: {}", grader.getGraderNumber());
                    }



                    // The task is marked successful before enqueueing; an enqueue error fails the
                    // task.
                    message.setSuccess(true);

                    // Fire-and-forget enqueue; a failure fails the task
                    try {
                        // Ensure per-port senders with proper config exist
                        for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                            // Every port in the groups gets a sender built from its own Config
                            // before the groups are handed over.
                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // Default config passed along with the groups
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        // All ports' groups are handed over in one call under one name; baseConfig
                        // holds the same defaults as the per-grader fallback, and the map is empty
                        // when every selected grader was disabled.
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Clear UID Buffers", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("❌ Failed to enqueue clear UID buffer groups", t);
                        // The failure passes through both onFailure stages, so the transaction
                        // rolls back and the caller gets code 500 even though success was already
                        // set on the message.
                        return Uni.createFrom().failure(t);
                    }

                    // Reached only when every sender lookup and the enqueue returned without
                    // throwing.
                    log.trace("✅ Successfully processed clear UID buffer task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> log.error("❌ Error processing clear UID buffer: {}", err.getMessage(), err));
    }
}
