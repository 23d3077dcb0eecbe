/*
 * Handles the "GraderUpdateWeights" event-bus message by sending seven standardized weights to
 * each selected, enabled grader of one packing shed. Within one reactive transaction it resolves
 * the enterprise, the "GraderSystem" system and token, the farm and the shed. It then builds a
 * SetStandardizedWeights serial message per grader from a JSON "standardWeights" entry in the
 * message data. Messages are grouped by the COM port of each grader's server and handed to
 * MultiTimedComPortSender after the loop, and the handler answers with "success" or a 500 failure.
 * No farm update event is published in this flow.
 */
package za.co.seltavia.web.server.graders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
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
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.packinstructions.SetStandardizedWeights;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Relies on the inherited enterprise service, farm service and grader selection, and declares no
 * fields of its own beyond the logger.
 */
public class UpdateGraderWeightsListener extends DefaultGraderSelectListener {

    private static final Logger log = LogManager.getLogger(UpdateGraderWeightsListener.class);

    /**
     * Bound to "GraderUpdateWeights"; the message is answered only after the transaction settles,
     * with either "success" or a 500 failure.
     */
    @VertxEventDefinition("GraderUpdateWeights")
    public Uni<Void> handleGraderUpdateWeights(Message<UWEServerMessage> message) {
        log.info("🔔 Received grader update weights event");

        // Get the session factory from Guice context
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Lookups, weight parsing and queuing all run inside one transaction, and the session
        // handed down belongs to it.
        return sessionFactory.withTransaction(session -> {
            return processGraderUpdateWeightsEvent(session, message.body());
        })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed grader update weights event");
                    // This reply is also sent when no graders were selected or every one was
                    // disabled, since both paths end in a void item.
                    message.reply("success");    // acknowledge
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader update weights event", err);
                    // A failed lookup, a missing farm or shed, bad weight data and enqueue errors
                    // all end here. Each gives code 500 with the cause's message prefixed by
                    // "GraderUpdateWeights - ".
                    message.fail(500, "GraderUpdateWeights - " + err.getMessage());   // nack
                });
    }

    /**
     * Each lookup is chained on the previous one, so a failure at any stage skips the remaining
     * steps.
     */
    private Uni<Void> processGraderUpdateWeightsEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing grader update weights event with session: {}", session.hashCode());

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
                                                                    // No farm means a failed Uni, which the handler
                                                                    // reports as a 500 rather than as success.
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
                                                                    // An empty selection returns success without parsing
                                                                    // the weights or queuing anything.
                                                                    if (graders.isEmpty()) {
                                                                        log.warn("⚠️ No graders selected for update");
                                                                        return Uni.createFrom().voidItem();
                                                                    }

                                                                    // The incoming data map is held so each grader's
                                                                    // step can read "standardWeights" from it.
                                                                    Map<String, Object> graderIn = message.getData();

                                                                    // Build per-port groups and per-port configs from actual server properties
                                                                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                    // TreeMaps keep groups and senders in ascending COM
                                                                    // port order. Each port that gets a spec has a
                                                                    // config entry first, because the config step
                                                                    // precedes the spec.
                                                                    Map<Integer, Config> perPortConfigs = new TreeMap<>();

                                                                    for (GraderDTO grader : graders) {
                                                                        // Disabled graders are skipped before their server
                                                                        // is looked up, so no weights are parsed for them.
                                                                        if (!grader.isEnabled()) {
                                                                            log.info("⚠️ Grader is disabled, skipping update for grader: {}", grader.getGraderNumber());
                                                                            continue;
                                                                        }

                                                                        // Determine server and com port
                                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                        // The grader number maps to a server number through
                                                                        // the shed's location map, and that server's
                                                                        // connection gives the COM port.
                                                                        Server server = packingShed.getServer(serverNumber);
                                                                        int comPort = server.getConnection().getComPort();

                                                                        // Extract per-server timing/config from server properties
                                                                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                                        try {
                                                                            // Fallbacks apply to each value separately: a
                                                                            // missing retry gives 2, a missing delay 3000 ms and
                                                                            // a missing timeout 5000 ms, whatever the other
                                                                            // values are.
                                                                            int retry = properties != null && properties.getGeneralMessageRetry() != null
                                                                                    ? properties.getGeneralMessageRetry()
                                                                                    : 2;
                                                                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                                                                    ? properties.getGeneralMessageDelay()
                                                                                    : 3000L;
                                                                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                                                                    ? properties.getGeneralMessageTimeout()
                                                                                    : 5000L;

                                                                            // A later grader on the same port replaces the
                                                                            // earlier config, so the port's sender gets the last
                                                                            // one seen, while each message uses the config
                                                                            // current when it was built.
                                                                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                                        } catch (Throwable t) {
                                                                            // If any property access fails for whatever reason, fall back to defaults
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                                        }

                                                                        // set weights info from the values the config block
                                                                        // chose, so a server with no properties gets its port's
                                                                        // defaults
                                                                        Config config = perPortConfigs.get(comPort);
                                                                        // The retry count fills both retry positions,
                                                                        // followed by the port and the server's number.
                                                                        SetStandardizedWeights cs = new SetStandardizedWeights(
                                                                                config.delayMs(),
                                                                                config.retry(),
                                                                                config.timeoutMs(),
                                                                                config.retry(),
                                                                                comPort,
                                                                                server.getServerNumber()
                                                                        );
                                                                        Map<String, Object> standardWeights = null;
                                                                        try {
                                                                            // The weights arrive as a JSON string, e.g.
                                                                            // {"weight1":10,"weight2":"12.5",...}, and are read
                                                                            // into a map with the shared default ObjectMapper.
                                                                            // Parsing repeats for every enabled grader, and
                                                                            // every grader receives the same seven values.
                                                                            standardWeights = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readerFor(Map.class).readValue(graderIn.get("standardWeights").toString());
                                                                            // Each weight passes through toString and then
                                                                            // Double.valueOf, so the number 10 becomes 10.0 and
                                                                            // the string "12.5" becomes 12.5. A missing key or
                                                                            // non-numeric value throws and fails the whole
                                                                            // event, and nothing is queued for any grader.
                                                                            cs.setWeight1(Double.valueOf(standardWeights.get("weight1").toString()));
                                                                            cs.setWeight2(Double.valueOf(standardWeights.get("weight2").toString()));
                                                                            cs.setWeight3(Double.valueOf(standardWeights.get("weight3").toString()));
                                                                            cs.setWeight4(Double.valueOf(standardWeights.get("weight4").toString()));
                                                                            cs.setWeight5(Double.valueOf(standardWeights.get("weight5").toString()));
                                                                            cs.setWeight6(Double.valueOf(standardWeights.get("weight6").toString()));
                                                                            cs.setWeight7(Double.valueOf(standardWeights.get("weight7").toString()));
                                                                            // Apart from the port and server settings, the
                                                                            // grader number is the only value that differs
                                                                            // between the graders' messages.
                                                                            cs.setGraderNumber(grader.getGraderNumber());
                                                                            cs.generateMessage();

                                                                                // The spec joins its port's group only after all
                                                                                // seven weights have parsed, so a grader with bad
                                                                                // data adds nothing to any group.
                                                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                        log.info("✅ Added weights update task for grader: {}", grader.getGraderNumber());

                                                                        } catch (JsonProcessingException e) {
                                                                            // Wrapping the parse error in an unchecked exception
                                                                            // lets it leave the chain mapper. Mutiny turns it
                                                                            // into a failed Uni, and the handler then replies
                                                                            // with a 500.
                                                                            throw new RuntimeException(e);
                                                                        }
                                                                    }

                                                                    // Enqueue one group per COM port via MultiTimedComPortSender
                                                                    try {
                                                                        // Ensure per-port senders exist before dispatching
                                                                        for (var e : perPortConfigs.entrySet()) {
                                                                            // A sender is obtained or created for every port
                                                                            // that has a config before any group is queued.
                                                                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                                        }
                                                                        // Prepare a base fallback config in case a port-specific config is missing
                                                                        Config baseConfig = new Config(2, 3000L, 5000L);
                                                                        // All groups are queued in one call under a single
                                                                        // name; if every grader was disabled, the map is
                                                                        // empty.
                                                                        MultiTimedComPortSender.getInstance()
                                                                                .enqueueGroupsWithName("Update Grader Weights", comMessageSpecs, baseConfig);
                                                                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                                    } catch (Throwable t) {
                                                                        // An enqueue failure is logged and fails the Uni, so
                                                                        // the caller receives the 500 reply.
                                                                        log.error("❌ Failed to enqueue update grader weights groups", t);
                                                                        // Returned rather than thrown, so the transaction
                                                                        // completes with this failure and the handler sends
                                                                        // the 500.
                                                                        return Uni.createFrom().failure(t);
                                                                    }

                                                                    // Reached only after queuing succeeded; the handler
                                                                    // then replies "success".
                                                                    return Uni.createFrom().voidItem();
                                                                })
                                                ))
                );
    }
}
