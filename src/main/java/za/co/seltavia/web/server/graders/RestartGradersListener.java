/*
 * Sends one ResetGrader serial message to each selected, enabled grader of a packing shed, grouped
 * by COM port. The handler opens a transaction and passes the body on. Processing resolves the
 * enterprise, the "GraderSystem" system and its token, then the farm and the shed. Ports get
 * retry, delay and timeout from the server properties, falling back to 2, 3000 and 5000, and a
 * sender per port is set up before the groups are queued as "Restart Graders". The request body is
 * marked successful before queuing; the caller gets "success", or a 500 reply on failure.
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
import za.co.uweassist.messaging.client.graders.ResetGrader;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Handles grader reset events
 * Listens for grader reset task events and completes the processing
 * in a reactive manner
 */
@Log4j2
public class RestartGradersListener extends DefaultGraderSelectListener {

    /**
     * Handler for grader reset task events
     * Receives the message, processes it, and replies with success or failure
     *
     * @param message The message containing the reset details
     * @return A Uni that completes when the processing is finished
     */
    @VertxEventDefinition("GraderResetTask")
    public Uni<Void> handleGraderResetTask(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Grader reset task event received");

        // The factory is fetched per event; withTransaction rolls back if the processing Uni
        // fails.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            // Early returns inside end with an item, so a missing farm, shed or selection still
            // replies "success".
            return processRestartGraders(session, serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("\u274c Failed to process grader reset task", err);
            // The reply carries code 500, the task name and the error's message.
            message.fail(500, "GraderResetTask - " + err.getMessage());
        });
    }

    /**
     * Process the restart graders using the provided hibernate reactive session
     *
     * @param session The hibernate reactive session
     * @param message The server message containing the reset details
     * @return A Uni that completes when the processing is finished
     */
    private Uni<Void> processRestartGraders(Mutiny.Session session, UWEServerMessage message) {
        // The session hash only tells sessions apart in the trace log.
        log.trace("\ud83d\udd04 Processing restart graders for session: {}", session.hashCode());

        // Both IDs are checked before any lookup; a missing one ends with an empty item.
        if (message.getFarmId() == null) {
            log.warn("\u26a0\ufe0f Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("\u26a0\ufe0f Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Each lookup needs the one before, all on the same session. Unlike the online check, the
        // onFailure logger sits on the outermost chain, so an error from any of the four lookups
        // or from queuing is logged here before reaching the handler.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(),system,identityToken)
                                        .chain(farm -> {
                                            // A missing farm ends with an item, so the caller
                                            // still gets "success".
                                            if (farm == null) {
                                                log.warn("\u26a0\ufe0f Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().voidItem();
                                            }

                                            // The shed ID is resolved within the loaded farm only.
                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                            if (packingShed == null) {
                                                log.warn("\u26a0\ufe0f Packing shed not found for ID: {}", message.getPackshedId());
                                                return Uni.createFrom().voidItem();
                                            }

                                            // Process the grader reset
                                            processMessage(message);

                                            // Get selected graders
                                            List<GraderDTO> graders = getSelectedGraders(message);
                                            // Only an empty selection stops here; an all-disabled
                                            // selection still sets the success flag and queues
                                            // empty groups.
                                            if (graders.isEmpty()) {
                                                log.warn("\u26a0\ufe0f No graders selected, cannot process message");
                                                return Uni.createFrom().voidItem();
                                            }

                                            // Group the reset tasks by COM port and enqueue as groups
                                            log.trace("\ud83d\udd04 Preparing per-COM-port message groups for {} selected graders", graders.size());
                                            // Keys are COM ports in ascending order, one
                                            // ResetGrader per enabled grader. Example: graders 1
                                            // and 2 on port 3 and grader 3 on port 5 give port 3
                                            // [R1, R2] and port 5 [R3].
                                            java.util.Map<Integer, java.util.List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                                            java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                            for (GraderDTO grader : graders) {
                                                // A disabled grader gets neither a message nor a
                                                // port config.
                                                if (!grader.isEnabled()) {
                                                    log.debug("\u23ed\ufe0f Skipping disabled grader: {}", grader.getGraderNumber());
                                                    continue;
                                                }

                                                // The shed maps grader number to server number, and
                                                // the server's connection supplies the grouping
                                                // port.
                                                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                Server server = packingShed.getServer(serverNumber);
                                                int comPort = server.getConnection().getComPort();
                                                var properties = server.getProperties();

                                                // Register per-port default config
                                                try {
                                                    // Settings fall back one by one; a server with only
                                                    // a delay of 1000 gives Config(2, 1000, 5000). Delay
                                                    // and timeout pass through intValue before widening.
                                                    int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                                            ? properties.getGeneralMessageRetry() : 2;
                                                    long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                                            ? properties.getGeneralMessageDelay().intValue() : 3000L;
                                                    long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                                            ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                                                    // put overwrites, so on a shared port each grader's
                                                    // server replaces the entry and the last one's
                                                    // settings go to the sender.
                                                    perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                } catch (Throwable t) {
                                                    // Any error while reading properties keeps an
                                                    // existing port entry, or adds the defaults if none
                                                    // exists.
                                                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                }

                                                // Create and queue reset message
                                                Config config = perPortConfigs.get(comPort);
                                                // The config's retry is passed twice: after delay
                                                // and again after timeout.
                                                ResetGrader cs = new ResetGrader(
                                                        config.delayMs(),
                                                        config.retry(),
                                                        config.timeoutMs(),
                                                        config.retry(),
                                                        comPort,
                                                        server.getServerNumber());
                                                cs.setGraderNumber(grader.getGraderNumber());
                                                // The grader number is set before generateMessage.
                                                cs.generateMessage();
                                                comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                                                log.trace("\u2795 Added reset task for grader: {}", grader.getGraderNumber());
                                            }

                                            // The flag is set once the groups are built and before
                                            // queuing is attempted.
                                            message.setSuccess(true);
                                            // Enqueue all per-COM-port groups
                                            try {
                                                // Each port's sender is created or fetched with that
                                                // port's final config.
                                                for (java.util.Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                    MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                }
                                                Config baseConfig = new Config(2, 3000L, 5000L);
                                                MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Restart Graders", comMessageSpecs, baseConfig);
                                                // The count is the number of ports with messages, 2
                                                // in the example above.
                                                log.debug("\u2705 Enqueued Reset Graders groups for {} COM ports", comMessageSpecs.size());
                                            } catch (Throwable t) {
                                                // The failure fails the task, so the caller is told
                                                // of it.
                                                log.error("\u274c Failed to enqueue reset graders groups", t);
                                                // The failed Uni is logged by the outer onFailure,
                                                // then fails the transaction and the bus reply.
                                                return Uni.createFrom().failure(t);
                                            }
                                            log.trace("\u2705 Successfully processed restart graders task");
                                            // Completion means the groups were queued, not that
                                            // any grader has reset.
                                            return Uni.createFrom().voidItem();
                                        })
                        )))
                .onFailure().invoke(err ->
                        log.error("\u274c Error processing restart graders: {}", err.getMessage(), err)
                );
    }

}
