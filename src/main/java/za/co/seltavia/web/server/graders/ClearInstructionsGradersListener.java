/*
 * Handles the "GraderClearInstructionsTask" event-bus event by queuing a ClearPackInstructions
 * serial message for each enabled selected grader, grouped by COM port. Inside a reactive
 * Hibernate transaction, processClearInstructions resolves the enterprise, the "GraderSystem"
 * system and token, the farm and the packing shed, and reads the selected graders from the
 * message. Each grader's server gives the port and a retry, delay and timeout Config, with
 * defaults of 2, 3000 and 5000. The groups go to MultiTimedComPortSender as "Clear Instructions",
 * and the event is answered with "success" or fail(500).
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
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
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearPackInstructions;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class ClearInstructionsGradersListener
        extends DefaultGraderSelectListener {
    /**
     * The reply is sent from within the returned Uni. Early exits count as success, and only a
     * failed chain replies fail(500) with "GraderClearInstructionsTask - " before the error text.
     */
    @VertxEventDefinition("GraderClearInstructionsTask")
    public Uni<Void> handleGraderClearInstructionsTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader clear instructions task event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // All lookups share the session from withTransaction, and a failed Uni rolls the
        // transaction back.
        return sessionFactory
                .withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processClearInstructions(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader clear instructions task", err);
                    // invoke only observes, so after the reply the Uni is still failed for whoever
                    // subscribed to the handler.
                    message.fail(500, "GraderClearInstructionsTask - " + err.getMessage());
                });
    }
    
    /**
     * The id checks come first, so a message missing either id returns at once, with no database
     * call and no failure.
     */
    private Uni<Void> processClearInstructions(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🧹 Processing clear instructions for session: {}", session.hashCode());
        
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        
        // getFarm needs the system and the token, and both need the enterprise. That is why each
        // lookup is chained inside the previous one, in this order.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken ->
                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                .chain(farm -> {
                                                    // A farm or shed that is not found is logged and
                                                    // finishes as a success.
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
                                                    java.util.List<GraderDTO> graders = getSelectedGraders(message);
                                                    
                                                    if (graders.isEmpty()) {
                                                        log.warn("⚠️ No graders selected, cannot process message");
                                                        return Uni.createFrom().voidItem();
                                                    }
                                                    
                                                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                                                    // Group per COM port with per-port config
                                                    Map<Integer, java.util.List<MessageSpec>> comMessageSpecs =
                                                            new java.util.TreeMap<>();
                                                    // Keyed by COM port in TreeMaps, so ports are
                                                    // handled in ascending order whatever the order of
                                                    // the graders.
                                                    Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                                    // Enqueue clear instructions tasks for each grader by COM port
                                                    for (GraderDTO grader : graders) {
                                                        // If all selected graders are disabled, both maps
                                                        // stay empty and the enqueue is still called.
                                                        if (!grader.isEnabled()) {
                                                            log.debug("⏭️ Skipping disabled grader: {}",
                                                                    grader.getGraderNumber());
                                                            continue;
                                                        }
                                                        // A grader number missing from the location map
                                                        // gives a null server number. If getServer then
                                                        // returns no server, the next line throws and the
                                                        // chain fails with a 500 reply.
                                                        Integer serverNumber =
                                                                packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                        Server server = packingShed.getServer(serverNumber);
                                                        int comPort = server.getConnection().getComPort();
                                                        // props may be null, and each setting checks it
                                                        // separately.
                                                        var props = server.getProperties();

                                                        try {
                                                            int retry =
                                                                    (props != null && props.getGeneralMessageRetry() !=
                                                                                      null) ?
                                                                    props.getGeneralMessageRetry()
                                                                       .intValue() : 2;
                                                            long delayMs =
                                                                    (props != null && props.getGeneralMessageDelay() !=
                                                                                      null) ?
                                                                    props.getGeneralMessageDelay()
                                                                       .intValue() : 3000L;
                                                            long timeoutMs =
                                                                    (props != null && props.getGeneralMessageTimeout() !=
                                                                                      null) ?
                                                                    props.getGeneralMessageTimeout()
                                                                       .intValue() : 5000L;
                                                            // put overwrites an earlier config for the same
                                                            // port, so the sender is created with the last
                                                            // grader's settings, while each spec keeps the
                                                            // values read when it was built. If servers on COM 4
                                                            // set a timeout of 8000 and then nothing, the spec
                                                            // for the first server uses 8000, but COM 4 ends at
                                                            // (2, 3000, 5000).
                                                            perPortConfigs.put(comPort,
                                                                    new Config(retry, delayMs, timeoutMs));
                                                        } catch (Throwable t) {
                                                            // When reading properties throws, an existing config
                                                            // for the port stays. Otherwise the port gets the
                                                            // defaults.
                                                            perPortConfigs.putIfAbsent(comPort,
                                                                    new Config(2, 3000L, 5000L));
                                                        }
                                                        // The message takes the port config just chosen,
                                                        // defaults included.
                                                        Config config = perPortConfigs.get(comPort);
                                                        // The spec takes the delay, retry and timeout of the
                                                        // config chosen for this port, with retry passed
                                                        // twice, plus the port and the server's number.
                                                        ClearPackInstructions cs =
                                                                new ClearPackInstructions(config.delayMs(),
                                                                config.retry(),
                                                                config.timeoutMs(),
                                                                config.retry(), comPort,
                                                                server.getServerNumber());
                                                        // setGraderNumber runs before generateMessage.
                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                        cs.generateMessage();

                                                        // Specs for a port are kept in grader order in one
                                                        // list, which becomes that port's group.
                                                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>())
                                                                .add(cs);
                                                        log.debug("➕ Added clear instructions task for grader: {}",
                                                                grader.getGraderNumber());
                                                    }

                                                    // Ensure per-port senders exist and enqueue groups
                                                    try {
                                                        // Every port in perPortConfigs also has a group,
                                                        // because each enabled grader adds to both maps.
                                                        // Senders are therefore requested for exactly the
                                                        // ports about to be enqueued.
                                                        for (var e : perPortConfigs.entrySet()) {
                                                            MultiTimedComPortSender.getInstance()
                                                                    .getOrCreateSender(e.getKey(), e.getValue());
                                                        }
                                                        // Base config for group retry handling
                                                        Config baseConfig = new Config(2, 3000L, 5000L);
                                                        // Enqueue failures fail the task, so the event
                                                        // replies with a failure.
                                                        MultiTimedComPortSender.getInstance()
                                                                .enqueueGroupsWithName("Clear Instructions", comMessageSpecs, baseConfig);
                                                        // Logs the number of ports, not graders.
                                                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                    } catch (Throwable t) {
                                                        log.error("❌ Failed to enqueue clear instructions groups", t);
                                                        // Returning a failed Uni sends the error through the
                                                        // outer log to the handler's fail(500).
                                                        return Uni.createFrom().failure(t);
                                                    }

                                                    log.trace("✅ Successfully processed clear instructions task");
                                                    return Uni.createFrom().voidItem();
                                                }))))
                        .onFailure().invoke(err -> log.error("❌ Error processing clear instructions: {}", err.getMessage(), err));
    }
}
