/*
 * Handles the "GraderClearImagesTask" event-bus event by queuing a ClearGrader serial message for
 * each enabled selected grader, grouped by COM port. The handler runs processClearImages inside a
 * reactive Hibernate transaction. That method loads the farm directly, with no enterprise or
 * system lookup, then finds the packing shed and the graders selected in the message. Each
 * grader's server supplies the port and the retry, delay and timeout settings. The per-port groups
 * are handed to MultiTimedComPortSender as "Clear Images", and the event is answered with
 * "success" or fail(500).
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearGrader;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class ClearImagesGradersListener
        extends DefaultGraderSelectListener {
    /**
     * Skipped cases, such as a missing farm, shed or selection, still reply "success". Only a
     * failed chain sends fail(500), with "GraderClearImagesTask - " before the error text.
     */
    @VertxEventDefinition("GraderClearImagesTask")
    public Uni<Void> handleGraderClearImagesTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader clear images task event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory
                .withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processClearImages(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader clear images task", err);
                    message.fail(500, "GraderClearImagesTask - " + err.getMessage());
                });
    }
    
    /**
     * Returns a void Uni when the work was queued or skipped, and a failed Uni when the farm
     * lookup, a server lookup or the enqueue throws.
     */
    private Uni<Void> processClearImages(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🧹 Processing clear images for session: {}", session.hashCode());
        
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        
        // getFarm gets a null system and an empty token array here, not the values resolved in the
        // sibling listeners.
        return farmService.getFarm(session, message.getFarmId(), null, new java.util.UUID[0])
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
                    
                    // Get graders from message selection
                    processMessage(message);
                    // processMessage must run on the message before getSelectedGraders reads the
                    // selection from it.
                    java.util.List<GraderDTO> graders = getSelectedGraders(message);
                    
                    if (graders.isEmpty()) {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }
                    
                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                    // Group per COM port with per-port config
                    Map<Integer, java.util.List<MessageSpec>> comMessageSpecs =
                            new java.util.TreeMap<>();
                    // TreeMaps keep ports in ascending order for both sender setup and the groups.
                    Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                    // Enqueue clear images tasks for each grader by COM port
                    for (GraderDTO grader : graders) {
                        // A disabled grader adds neither a spec nor a port config. With none
                        // enabled, the enqueue runs with empty maps.
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }
                        // An unmapped grader number yields a null server number. A null server
                        // would throw on getConnection, and that throw fails the chain.
                        Integer serverNumber =
                                packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var props = server.getProperties();

                        // Per-port config from the server properties, with defaults
                        try {
                            int retry =
                                    (props != null && props.getGeneralMessageRetry() != null) ?
                                    props.getGeneralMessageRetry().intValue() : 2;
                            long delayMs =
                                    (props != null && props.getGeneralMessageDelay() != null) ?
                                    props.getGeneralMessageDelay().intValue() : 3000L;
                            long timeoutMs =
                                    (props != null && props.getGeneralMessageTimeout() != null) ?
                                    props.getGeneralMessageTimeout().intValue() : 5000L;
                            // A later grader on the same port replaces this config, so the sender
                            // gets the last grader's settings. A missing property falls back
                            // alone: a delay of 1000 with nothing else set gives (2, 1000, 5000).
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {
                            // putIfAbsent keeps any config an earlier grader stored for this port.
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // The message takes the port config just chosen, defaults included.
                        Config config = perPortConfigs.get(comPort);
                        ClearGrader cs =
                                new ClearGrader(config.delayMs(),
                                        config.retry(),
                                        config.timeoutMs(),
                                        config.retry(), comPort,
                                        server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();

                        // One list per port, in grader order, forms that port's group.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>())
                                .add(cs);
                        log.debug("➕ Added clear images task for grader: {}", grader.getGraderNumber());
                    }

                    // Mark the incoming UI message as processed once
                    message.setSuccess(true);

                    // The success flag above is set before this block, so it is already true if
                    // sender setup or the enqueue throws.
                    try {
                        // Ensure per-port senders exist
                        for (var e : perPortConfigs.entrySet()) {
                            MultiTimedComPortSender.getInstance()
                                    .getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // Base config for group retry handling
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        // Enqueue errors fail the task, so the handler replies with a failure.
                        MultiTimedComPortSender.getInstance()
                                .enqueueGroupsWithName("Clear Images", comMessageSpecs,
                                        baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("❌ Failed to enqueue clear images groups", t);
                        // Returning a failure, not throwing, lets the outer log and the handler's
                        // fail(500) handle it.
                        return Uni.createFrom().failure(t);
                    }
                    
                    log.trace("✅ Successfully processed clear images task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> log.error("❌ Error processing clear images: {}", err.getMessage(), err));
    }
}
