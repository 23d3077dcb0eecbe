/*
 * Handles the "ClearImages" event-bus event by turning a selection of graders into serial messages
 * queued per COM port. The handler opens a reactive Hibernate transaction and passes the message
 * body to processClearImages. That method resolves the enterprise, then the "GraderSystem" system
 * and its token, then the farm and its packing shed. For each enabled selected grader it finds the
 * grader's server, builds a port Config from that server's properties and a
 * ClearImagesAllOnFlashGrader spec, and groups the specs by port. The groups go to the shared
 * MultiTimedComPortSender under the name "Clear Images", and the event is answered with "success"
 * or fail(500).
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
import za.co.uweassist.messaging.client.graders.ClearImagesAllOnFlashGrader;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class ClearImageFlashListener
        extends DefaultGraderSelectListener {
    /**
     * Every path that ends in an item replies "success", including the early exits for a missing
     * id, farm, shed or grader selection. Only a failure in the chain, such as an enqueue error,
     * replies fail(500).
     */
    @VertxEventDefinition("ClearImages")
    public Uni<Void> handleClearImages(Message<UWEServerMessage> message) {
        log.info("🔔 Clear images event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // withTransaction supplies the one session used by every lookup below and rolls the
        // transaction back if the returned Uni fails.
        return sessionFactory
                .withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processClearImages(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process clear images task", err);
                    // invoke only observes the error: it is logged and sent back with code 500,
                    // prefixed with the event name, and the Uni stays failed. An enqueue error
                    // "busy" reaches the caller as "ClearImages - busy".
                    message.fail(500, "ClearImages - " + err.getMessage());
                });
    }

    /**
     * The two id checks run before any database work, so a message without a farm or packshed id
     * ends at once, with no query and no failure.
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
        
        // The lookups nest because getFarm needs both the system and the token, and both of those
        // need the enterprise. Each step starts only after the previous Uni yields.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken ->
                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                .chain(farm -> {
                                                    // A missing farm or packing shed is logged and ends
                                                    // the task as a success, not a failure.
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
                                                    // processMessage is inherited and runs on this
                                                    // message before getSelectedGraders reads the
                                                    // selection from it. Keep the two calls in this
                                                    // order.
                                                    java.util.List<GraderDTO> graders = getSelectedGraders(message);
                                                    
                                                    if (graders.isEmpty()) {
                                                        log.warn("⚠️ No graders selected, cannot process message");
                                                        return Uni.createFrom().voidItem();
                                                    }
                                                    
                                                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                                                    // Group per COM with per-port config
                                                    Map<Integer, java.util.List<MessageSpec>> comMessageSpecs =
                                                            new java.util.TreeMap<>();
                                                    // Both maps are TreeMaps keyed by COM port, so
                                                    // senders are set up and groups are handed over in
                                                    // ascending port order. Graders on ports 5, 2 and 5
                                                    // give the keys 2 and then 5.
                                                    Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                                    // Enqueue clear images tasks for each grader by COM port
                                                    for (GraderDTO grader : graders) {
                                                        // If every selected grader is disabled, both maps
                                                        // stay empty and the enqueue below still runs, with
                                                        // no groups.
                                                        if (!grader.isEnabled()) {
                                                            log.debug("⏭️ Skipping disabled grader: {}",
                                                                    grader.getGraderNumber());
                                                            continue;
                                                        }
                                                        // If the grader number is not in the shed's location
                                                        // map, the server number is null. If no server comes
                                                        // back, the call on it throws, and chain turns that
                                                        // into a failure and a 500 reply.
                                                        Integer serverNumber =
                                                                packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                        Server server = packingShed.getServer(serverNumber);
                                                        int comPort = server.getConnection().getComPort();
                                                        // Each of the three settings falls back on its own.
                                                        // A server that sets only a retry of 4 gets (4,
                                                        // 3000, 5000).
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
                                                            // put replaces any config already stored for the
                                                            // port, so the last grader on a shared port decides
                                                            // the sender's config, while specs built earlier
                                                            // keep the values they took. If two graders on COM 3
                                                            // have servers with a retry of 4 and then no
                                                            // properties, COM 3 ends at (2, 3000, 5000), but the
                                                            // first spec used retry 4.
                                                            perPortConfigs.put(comPort,
                                                                    new Config(retry, delayMs, timeoutMs));
                                                        } catch (Throwable t) {
                                                            // If reading the properties throws, a config already
                                                            // stored for the port is kept. The defaults apply
                                                            // only to a port seen for the first time here.
                                                            perPortConfigs.putIfAbsent(comPort,
                                                                    new Config(2, 3000L, 5000L));
                                                        }
                                                        // The message takes the port config just chosen,
                                                        // defaults included.
                                                        Config config = perPortConfigs.get(comPort);
                                                        ClearImagesAllOnFlashGrader cs =
                                                                new ClearImagesAllOnFlashGrader(config.delayMs(),
                                                                config.retry(),
                                                                config.timeoutMs(),
                                                                config.retry(), comPort,
                                                                server.getServerNumber());
                                                        // The grader number is set before generateMessage
                                                        // runs.
                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                        cs.generateMessage();

                                                        // Specs for the same port collect in one list in
                                                        // grader order, and each list becomes that port's
                                                        // group.
                                                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>())
                                                                .add(cs);
                                                        log.debug("➕ Added clear task for grader: {}",
                                                                grader.getGraderNumber());
                                                    }

                                                    // Ensure per-port senders exist and enqueue groups
                                                    try {
                                                        // A sender is requested for each port with that
                                                        // port's final config, before any group is enqueued.
                                                        for (var e : perPortConfigs.entrySet()) {
                                                            MultiTimedComPortSender.getInstance()
                                                                    .getOrCreateSender(e.getKey(), e.getValue());
                                                        }
                                                        // Base config for group retry handling
                                                        Config baseConfig = new Config(2, 3000L, 5000L);
                                                        // Enqueue failures fail the task, so the event
                                                        // replies with a failure when nothing was queued.
                                                        MultiTimedComPortSender.getInstance()
                                                                .enqueueGroupsWithName("Clear Images",
                                                                        comMessageSpecs, baseConfig);
                                                        // The count is of distinct ports, not graders: three
                                                        // graders on two ports log 2.
                                                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                    } catch (Throwable t) {
                                                        log.error("❌ Failed to enqueue clear images groups", t);
                                                        // Errors from sender setup or the enqueue become a
                                                        // failed Uni here. That Uni reaches the outer error
                                                        // log and then the handler's 500 reply.
                                                        return Uni.createFrom().failure(t);
                                                    }

                                                    log.trace("✅ Successfully processed clear images task");
                                                    return Uni.createFrom().voidItem();
                                                }))))
                        .onFailure().invoke(err -> log.error("❌ Error processing clear images: {}", err.getMessage(), err));
    }
    
}
