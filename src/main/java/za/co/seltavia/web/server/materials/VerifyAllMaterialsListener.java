/*
 * Handles the "VerifyAllMaterials" event-bus message by queuing file-verification requests to
 * grader servers over their COM ports. Inside one reactive transaction it loads the farm and
 * packing shed named in the message. For every material whose image number is non-zero and whose
 * images are not deleted, it builds a VerifyFileInformation request for each grader that the
 * images report as missing information. Requests are grouped by the COM port of each grader's
 * server, each port gets a retry/delay/timeout Config, and all groups are enqueued under one name
 * on the shared MultiTimedComPortSender. The message is answered with "success", or failed with
 * code 500 and the error text.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.VerifyFileInformation;

/**
 * Listener for verifying all missing materials on avaliable servers
 *
 */
public class VerifyAllMaterialsListener extends DefaultWebServerListener {

    private static final Logger log = LogManager.getLogger(VerifyAllMaterialsListener.class);
    /**
     * All processing runs inside withTransaction, so the reply is sent only once the transaction's
     * Uni settles; both callbacks use invoke, so the item or failure still reaches the caller
     * unchanged.
     */
    @VertxEventDefinition("VerifyAllMaterials")
    public Uni<Void> handleVerifyAllMaterials(Message<UWEServerMessage> message) {
        log.info("\ud83d\udd14 Received verify all materials event");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> processVerifyAllMaterialsEvent(session, message.body()))
                .onItem().invoke(() -> {
                    log.info("\u2705 Successfully processed verify all materials event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process verify all materials event", err);
                    message.fail(500, "VerifyAllMaterials - " + err.getMessage());
                });
    }

    /**
     * Always throws; this event is served only through handleVerifyAllMaterials.
     */
    @Override
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException {
        log.info("\ud83d\udd14 Received verify all materials event (non-reactive method)");
        throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleVerifyAllMaterials instead.");
    }

    /**
     * Fails with IllegalStateException when the farm or packing shed lookup yields null; otherwise
     * it builds the per-port groups and completes with a void item once they are enqueued.
     */
    private Uni<Void> processVerifyAllMaterialsEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udccb Processing verify all materials event with session: {}", session.hashCode());

        return farmService.getFarm(session, message.getFarmId(), null, (UUID[]) null).onItem().transformToUni(farm -> {
            if (farm == null) {
                log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                return Uni.createFrom().failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
            }

            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
            if (packingShed == null) {
                log.error("\u274c PackingShed not found for ID: {}", message.getPackshedId());
                return Uni.createFrom().failure(new IllegalStateException("Cannot find packingShed with ID: " + message.getPackshedId()));
            }

            try {
                // TreeMaps keep ports in ascending order for seeding and enqueueing.
                // comMessageSpecs holds one request list per port and perPortConfigs one Config
                // per port. A later server on the same port overwrites the earlier Config: two
                // servers on port 3 with retries 4 and 1 leave retry 1 in the map, though requests
                // already built for the first server keep retry 4.
                Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                Map<Integer, Config> perPortConfigs = new TreeMap<>();
                log.info("\ud83d\udd0d Preparing message groups for verifying all missing materials");
                for (Material<?> material : farm.getAllMaterials()) {
                    // Image number 0 and deleted images are filtered out before
                    // getMissingGraderInformation is asked which graders lack the file.
                    if (material.getImages().getImageNumber() == 0) {
                        log.debug("\u26a0\ufe0f Skipping material with image number 0");
                        continue;
                    }
                    if (material.getImages().isDeleted()) {
                        continue;
                    }

                    for (Grader grader : material.getImages().getMissingGraderInformation(packingShed)) {

                        // The grader number is mapped to a server number through the packing
                        // shed's location map. A server without a connection has no COM port, so
                        // its graders get no request.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        if (server.getConnection() == null) {
                            continue;
                        }
                        int comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        // store config per port
                        try {
                            // Any null source value falls back to retry 2, delay 3000 ms or
                            // timeout 5000 ms; for example properties with retry 5 and no delay or
                            // timeout give Config(5, 3000, 5000).
                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable ignored) {
                            // If a getter throws, an existing Config for the port is kept; only a
                            // port with no entry yet gets the defaults.
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // The message takes the values the config above chose, defaults included.
                        Config config = perPortConfigs.get(comPort);
                        VerifyFileInformation verifyFileInformation = new VerifyFileInformation(config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        // File number, checksum and grader number are set before generateMessage
                        // is called, so the message is produced with them in place.
                        verifyFileInformation.setFileNumber(material.getImages().getImageNumber());
                        verifyFileInformation.setImageChecksum(material.getImages().getChecksum());
                        verifyFileInformation.setGraderNumber(grader.getGraderNumber());
                        verifyFileInformation.generateMessage();
                        // The port's list is created on first use and each grader adds one
                        // request; a material missing on three graders behind port 4 adds three
                        // requests to port 4's list.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(verifyFileInformation);
                        log.debug("\u2705 Added verification task for material: {} on grader: {}", material.getImages().getImageNumber(), grader.getGraderNumber());
                    }
                }
                // Success is marked before enqueueing; an enqueueing failure still fails the
                // event below.
                message.setSuccess(true);
                // Enqueue all groups
                try {
                    // seed per-port senders with derived configs
                    for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                        // Every port that received a request has a Config, so each gets a sender
                        // created or fetched with its derived settings before any group is
                        // enqueued.
                        com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.getInstance()
                                .getOrCreateSender(e.getKey(), e.getValue());
                    }

                    // The base Config passed with the groups uses the same 2 / 3000 / 5000 values
                    // as the per-port fallback.
                    com.guicedee.activitymaster.cerialmaster.client.Config baseConfig = new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L);
                    com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.getInstance()
                            .enqueueGroupsWithName("Verify All Missing Materials", comMessageSpecs, baseConfig);

                    log.debug("\u2705 Enqueued groups for {} COM ports", comMessageSpecs.size());
                } catch (Throwable t) {
                    log.error("\u274c Failed to enqueue materials verification groups", t);
                    // Any throwable from seeding or enqueueing becomes a failed Uni, so the
                    // handler answers with 500 instead of "success".
                    return Uni.createFrom().failure(t);
                }

                // When no material needs verifying, an empty map has still been passed to
                // enqueueGroupsWithName, and the event completes normally.
                return Uni.createFrom().voidItem();

            } catch (Exception e) {
                // Exceptions raised while building the groups are turned into a failed Uni instead
                // of escaping the transformToUni lambda.
                log.error("\u274c Error processing materials verification", e);
                return Uni.createFrom().failure(e);
            }
        });
    }
}
