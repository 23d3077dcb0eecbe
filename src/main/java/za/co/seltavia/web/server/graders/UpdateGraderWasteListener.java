/*
 * Handles the "GraderUpdateWasteTare" event-bus message by setting a waste tare weight on each
 * selected, enabled grader of one packing shed. Inside a single reactive transaction it resolves
 * the enterprise, then the "GraderSystem" system and its token, then the farm and shed named in
 * the message. For each grader it builds a SetTareWasteWeight serial message, grouped by the COM
 * port of the grader's server, and publishes a farm update event for that grader. Groups go to
 * MultiTimedComPortSender only after every grader has been processed. The event-bus message is
 * answered with "success" or a 500 failure once the whole chain settles.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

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
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.SetTareWasteWeight;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Uses the inherited enterprise service, farm service and grader selection, and adds only the
 * waste tare flow and its farm update publisher.
 */
public class UpdateGraderWasteListener extends DefaultGraderSelectListener {

    private static final Logger log = LogManager.getLogger(UpdateGraderWasteListener.class);

    /**
     * Bound to the "FarmUpdate" name; one action goes out per enabled grader whose serial message
     * was built, before any serial group is queued.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Entry point for the "GraderUpdateWasteTare" address; the returned Uni settles only after the
     * transaction has finished and either a reply or a fail call has been made on the message.
     */
    @VertxEventDefinition("GraderUpdateWasteTare")
    public Uni<Void> handleGraderUpdateWasteTare(Message<UWEServerMessage> message) {
        log.info("🔔 Received grader update waste tare event");

        // Get the session factory from Guice context
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The whole lookup and dispatch run inside one transaction, so queuing the serial groups
        // also happens before the transaction completes, and the session passed down belongs to
        // this transaction.
        return sessionFactory.withTransaction(session -> {
            return processGraderUpdateWasteEvent(session, message.body());
        })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed grader update waste tare event");
                    // This reply is also sent when no graders were selected, because that path
                    // completes with a void item rather than a failure.
                    message.reply("success");    // acknowledge
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader update waste tare event", err);
                    // Any failure in the chain ends here, including an exception thrown inside a
                    // chain mapper, which Mutiny turns into a failed Uni; e.g. a missing farm 7
                    // gives status 500 with "GraderUpdateWasteTare - Cannot find farm with ID: 7".
                    message.fail(500, "GraderUpdateWasteTare - " + err.getMessage());   // nack
                });
    }

    /**
     * Each lookup is chained on the one before, so a failure at any stage skips the rest and
     * reaches the handler as a failed Uni.
     */
    private Uni<Void> processGraderUpdateWasteEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing grader update waste tare event with session: {}", session.hashCode());

        // Get enterprise and system information
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                                        // Get farm information
                                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                                .chain(farm -> {
                                                                    // A missing farm ends the flow as a failure rather
                                                                    // than an empty success, so the caller receives a
                                                                    // 500.
                                                                    if (farm == null) {
                                                                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                                        return Uni.createFrom().failure(new IllegalStateException(
                                                                                "Cannot find farm with ID: " + message.getFarmId()));
                                                                    }

                                                                    // Get packing shed
                                                                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                                    if (packingShed == null) {
                                                                        log.error("❌ PackingShed not found for ID: {}", message.getPackshedId());
                                                                        return Uni.createFrom().failure(new IllegalStateException(
                                                                                "Cannot find packingShed with ID: " + message.getPackshedId()));
                                                                    }

                                                                    // Get selected graders
                                                                    List<GraderDTO> graders = getSelectedGraders(message);
                                                                    // An empty selection counts as success: nothing is
                                                                    // published or queued, and the handler still replies
                                                                    // "success".
                                                                    if (graders.isEmpty()) {
                                                                        log.warn("⚠️ No graders selected for update");
                                                                        return Uni.createFrom().voidItem();
                                                                    }

                                                                    // Build per-port groups and per-port configs from actual server properties
                                                                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                    // Both maps are TreeMaps, so groups and senders are
                                                                    // handled in ascending COM port order. Every port
                                                                    // that receives a message spec already has a config
                                                                    // here, because the config step runs before the spec
                                                                    // is added.
                                                                    Map<Integer, Config> perPortConfigs = new TreeMap<>();

                                                                    for (GraderDTO grader : graders) {
                                                                        // A disabled grader gets neither a serial message
                                                                        // nor a farm update event.
                                                                        if (!grader.isEnabled()) {
                                                                            log.info("⚠️ Grader is disabled, skipping update for grader: {}", grader.getGraderNumber());
                                                                            continue;
                                                                        }

                                                                        // Determine server and com port
                                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                        // The shed's location map turns the grader number
                                                                        // into a server number, and that server's connection
                                                                        // supplies the COM port that decides the group.
                                                                        Server server = packingShed.getServer(serverNumber);
                                                                        int comPort = server.getConnection().getComPort();

                                                                        // Extract per-server timing/config from server properties
                                                                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                                        try {
                                                                            // Each timing value falls back on its own, so a
                                                                            // server may set only its retry count and still get
                                                                            // the default 3000 ms delay and 5000 ms timeout.
                                                                            int retry = properties != null && properties.getGeneralMessageRetry() != null
                                                                                    ? properties.getGeneralMessageRetry()
                                                                                    : 2;
                                                                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                                                                    ? properties.getGeneralMessageDelay()
                                                                                    : 3000L;
                                                                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                                                                    ? properties.getGeneralMessageTimeout()
                                                                                    : 5000L;

                                                                            // put overwrites, so the last grader processed on a
                                                                            // shared port sets that port's config. E.g. graders
                                                                            // on servers with retry 4 and then retry 1, both on
                                                                            // port 3, leave port 3 at retry 1, although the
                                                                            // first grader's message was already built with
                                                                            // retry 4.
                                                                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                                        } catch (Throwable t) {
                                                                            // If any property access fails for whatever reason, fall back to defaults
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                                        }

                                                                        // set waste tare info from the values the config block
                                                                        // chose, so a server with no properties gets its port's
                                                                        // defaults
                                                                        Config config = perPortConfigs.get(comPort);
                                                                        // The config's retry count fills both retry
                                                                        // arguments, followed by the port and the server's
                                                                        // own number.
                                                                        SetTareWasteWeight cs = new SetTareWasteWeight(
                                                                                config.delayMs(),
                                                                                config.retry(),
                                                                                config.timeoutMs(),
                                                                                config.retry(),
                                                                                comPort,
                                                                                server.getServerNumber()
                                                                        );
                                                                        // The "waste" value is read through toString and
                                                                        // parsed as a double, so both the text "12.5" and
                                                                        // the number 12.5 give 12.5. A missing key or
                                                                        // non-numeric text throws here and fails the event;
                                                                        // graders handled earlier have already published
                                                                        // their farm updates, but no serial group is queued,
                                                                        // because queuing waits for the loop to end.
                                                                        cs.setTareWeight(Double.valueOf(message.getData().get("waste").toString()));
                                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                                        cs.generateMessage();
                                                                        // farm update for grader (keep publishing event), once
                                                                        // its message is built, so a grader whose server or
                                                                        // waste value fails announces nothing
                                                                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                                                                        // Each grader gets its own action built from the
                                                                        // incoming message, tagged as an update-grader
                                                                        // action and carrying that grader's number in its
                                                                        // data.
                                                                        fia.setFarmAction(FarmAction.UpdateGraderAction);
                                                                        fia.getServerMessage().getData().put("graderNumber", grader.getGraderNumber());
                                                                        // The raw "waste" value is forwarded unchanged here;
                                                                        // only the serial message above parses it.
                                                                        fia.getServerMessage().getData().put("updateWasteTare", message.getData().get("waste"));
                                                                        // Publishing happens inside the loop, so subscribers
                                                                        // hear of each update before any serial group is
                                                                        // queued.
                                                                        farmUpdatePublisher.publish(fia);

                                                                        // Specs are appended to their port's list in the
                                                                        // order the graders were selected, so each group
                                                                        // keeps that order.
                                                                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                        log.info("✅ Added waste tare update task for grader: {}", grader.getGraderNumber());
                                                                    }

                                                                    // Enqueue one group per COM port via MultiTimedComPortSender
                                                                    try {
                                                                        // Ensure per-port senders exist before dispatching
                                                                        for (var e : perPortConfigs.entrySet()) {
                                                                            // A sender is obtained or created for each port that
                                                                            // has a config, using that port's final config after
                                                                            // the loop.
                                                                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                                        }
                                                                        // Prepare a base fallback config in case a port-specific config is missing
                                                                        Config baseConfig = new Config(2, 3000L, 5000L);
                                                                        // This call is still made when every grader was
                                                                        // disabled, and the map passed is then empty.
                                                                        MultiTimedComPortSender.getInstance()
                                                                                .enqueueGroupsWithName("Update Grader Waste", comMessageSpecs, baseConfig);
                                                                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                                    } catch (Throwable t) {
                                                                        // An enqueue failure is logged and fails the Uni, so
                                                                        // the caller receives the 500 reply.
                                                                        log.error("❌ Failed to enqueue update grader waste groups", t);
                                                                        // Returning the failure here instead of throwing
                                                                        // makes it the result the transaction completes
                                                                        // with.
                                                                        return Uni.createFrom().failure(t);
                                                                    }

                                                                    // A void item here leads the handler to reply
                                                                    // "success".
                                                                    return Uni.createFrom().voidItem();
                                                                })
                                                ))
                );
    }
}
