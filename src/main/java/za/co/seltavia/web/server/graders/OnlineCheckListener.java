/*
 * Sends one OnlineCheck serial message to each selected, enabled grader of a packing shed, grouped
 * by COM port. The handler opens a transaction and passes the body on. Processing resolves the
 * enterprise by application name, then the "GraderSystem" system and its token, and uses both to
 * load the farm and then the shed. Each port gets a retry, delay and timeout config from its
 * server's properties, falling back to 2, 3000 and 5000; a sender is made per port and all groups
 * are queued as "Online Check". An item replies "success" on the bus; a failure replies 500.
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

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.OnlineCheck;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Handles online check events
 * Listens for grader check online events and completes the processing
 * in a reactive manner
 */
@Log4j2
public class OnlineCheckListener extends DefaultGraderSelectListener {

    /**
     * Handler for grader check online events
     * Receives the message, processes it, and replies with success or failure
     *
     * @param message The message containing the check details
     * @return A Uni that completes when the processing is finished
     */
    @VertxEventDefinition("GraderCheckOnlineTask")
    public Uni<Void> handleGraderCheckOnlineTask(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Grader check online task event received");

        // The factory is looked up per event, and withTransaction rolls back if the processing Uni
        // fails.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            // Early returns inside end with an item, so a missing farm, shed or selection still
            // gets the "success" reply.
            return processOnlineCheck(session, serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("\u274c Failed to process grader check online task", err);
            // The failure reply pairs code 500 with the task name and the error's message.
            message.fail(500, "GraderCheckOnlineTask - " + err.getMessage());
        });
    }

    /**
     * Process the online check using the provided hibernate reactive session
     *
     * @param session The hibernate reactive session
     * @param message The server message containing the check details
     * @return A Uni that completes when the processing is finished
     */
    private Uni<Void> processOnlineCheck(Mutiny.Session session, UWEServerMessage message) {
        // The session hash only tells sessions apart in the log.
        log.debug("\ud83d\udd04 Processing online check for session: {}", session.hashCode());

        // Both IDs are checked before any lookup runs; each missing one ends with an empty item,
        // not a failure.
        if (message.getFarmId() == null) {
            log.warn("\u26a0\ufe0f Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("\u26a0\ufe0f Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Enterprise, system, token and farm are fetched one after another on the same session,
        // each step needing the one before. The onFailure logger below is attached only to the
        // farm lookup chain, so an error from the enterprise, system or token lookups skips it and
        // reaches the handler directly.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(),system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm ends with an item, so the caller is
                                            // still told "success".
                                            if (farm == null) {
                                                log.warn("\u26a0\ufe0f Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().voidItem();
                                            }

                                            // The shed is looked up within the loaded farm only.
                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                            if (packingShed == null) {
                                                log.warn("\u26a0\ufe0f Packing shed not found for ID: {}", message.getPackshedId());
                                                return Uni.createFrom().voidItem();
                                            }

                                            // Process the online check
                                            processMessage(message);

                                            // Get selected graders
                                            List<GraderDTO> graders = getSelectedGraders(message);
                                            // Only an empty selection stops here; if every
                                            // selected grader is disabled, empty groups are still
                                            // queued.
                                            if (graders.isEmpty()) {
                                                log.warn("\u26a0\ufe0f No graders selected, cannot process message");
                                                return Uni.createFrom().voidItem();
                                            }

                                            // Group online checks by COM port and enqueue as groups
                                            log.info("\ud83d\udd04 Preparing per-COM-port message groups for {} selected graders", graders.size());
                                            // Keys are COM port numbers in ascending order. Each
                                            // enabled grader adds one message, so graders 1 and 2
                                            // on port 3 and grader 3 on port 5 give port 3 [OC1,
                                            // OC2] and port 5 [OC3].
                                            java.util.Map<Integer, java.util.List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                                            java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                            for (GraderDTO grader : graders) {
                                                // A disabled grader gets no message and registers no
                                                // port config.
                                                if (!grader.isEnabled()) {
                                                    log.debug("\u23ed\ufe0f Skipping disabled grader: {}", grader.getGraderNumber());
                                                    continue;
                                                }

                                                // Grader number maps to server number through the
                                                // shed, and the server's connection gives the port
                                                // used as the group key.
                                                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                Server server = packingShed.getServer(serverNumber);
                                                int comPort = server.getConnection().getComPort();
                                                var properties = server.getProperties();
                                                // Register per-port default config (use server-specific values when available, with
                                                // conservative fallbacks)
                                                try {
                                                    // Each setting falls back on its own: properties
                                                    // with only a timeout of 8000 give Config(2, 3000,
                                                    // 8000). Delay and timeout pass through intValue
                                                    // before widening to long.
                                                    int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                                            ? properties.getGeneralMessageRetry() : 2;
                                                    long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                                            ? properties.getGeneralMessageDelay().intValue() : 3000L;
                                                    long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                                            ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                                                    // put overwrites, so on a shared port each grader's
                                                    // server settings replace the entry; earlier
                                                    // messages keep the config they were built with, and
                                                    // the last grader's settings reach the sender.
                                                    perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                } catch (Throwable t) {
                                                    // If anything fails, fall back to safe defaults
                                                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                }

                                                // The message takes the port config just chosen,
                                                // defaults included.
                                                Config config = perPortConfigs.get(comPort);
                                                // The config's retry fills both retry arguments,
                                                // between delay and timeout and after timeout.
                                                OnlineCheck cs = new OnlineCheck(
                                                        config.delayMs(),
                                                        config.retry(),
                                                        config.timeoutMs(),
                                                        config.retry(),
                                                        comPort,
                                                        server.getServerNumber());
                                                cs.setGraderNumber(grader.getGraderNumber());
                                                // The grader number must be set before
                                                // generateMessage builds the message.
                                                cs.generateMessage();
                                                comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                                                log.trace("\u2795 Added online check task for grader: {}", grader.getGraderNumber());
                                            }

                                            // Enqueue per-COM-port groups
                                            try {
                                                // Senders are created or fetched per port with its
                                                // final config before the groups are queued.
                                                for (java.util.Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                    MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                }
                                                Config baseConfig = new Config(2, 3000L, 5000L);
                                                // Enqueue errors fail the task. Unlike the other two
                                                // listeners, this one never calls setSuccess.
                                                MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Online Check",comMessageSpecs, baseConfig);
                                            } catch (Throwable t) {
                                                log.error("\u274c Failed to enqueue online check groups", t);
                                                // A failed Uni here fails the whole transaction, and
                                                // the handler replies 500.
                                                return Uni.createFrom().failure(t);
                                            }
                                            log.trace("\u2705 Successfully processed online check task");
                                            // Success here means the groups were queued, not that
                                            // any grader answered.
                                            return Uni.createFrom().voidItem();
                                        })
                                        .onFailure().invoke(err ->
                                                log.error("\u274c Error processing online check: {}", err.getMessage(), err)
                                        )
                                )
                        )
                );
    }
}
