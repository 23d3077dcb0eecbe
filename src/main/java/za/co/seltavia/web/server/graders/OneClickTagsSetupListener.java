/*
 * Turns a one-click tag setup request from the event bus into serial messages for the selected,
 * enabled graders of one packing shed. The handler opens a transaction and passes the message body
 * to the processing method, which loads the farm and the shed. It then builds three message kinds
 * per grader and groups them by the COM port of each grader's server. Per-port retry, delay and
 * timeout come from server properties, falling back to 2, 3000 and 5000, and a sender is made for
 * each port before all groups are queued under one name. The bus caller gets "success" when the
 * chain ends with an item, or a 500 failure with the error text.
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearLogInDisplay;
import za.co.uweassist.messaging.client.graders.ClearUIDFifoBuffers;
import za.co.uweassist.messaging.client.graders.SetDeviceModeEnabled;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Handles one-click tags setup events
 * Listens for grader one-click tag setup events and completes the processing
 * in a reactive manner
 */
@Log4j2
public class OneClickTagsSetupListener extends DefaultGraderSelectListener {

    /**
     * Handler for grader one-click tag setup events
     * Receives the message, processes it, and replies with success or failure
     *
     * @param message The message containing the setup details
     * @return A Uni that completes when the processing is finished
     */
    @VertxEventDefinition("GraderOneClickTagSetupTask")
    public Uni<Void> handleGraderOneClickTagSetupTask(Message<UWEServerMessage> message) {
        log.info("\ud83d\udd14 Grader one-click tag setup task event received");

        // The session factory comes from the Guice context on each event; withTransaction gives
        // the processing one reactive session and rolls the transaction back if the returned Uni
        // fails.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            // Every early return in the processing method ends with an empty item, not a failure,
            // so a missing farm, shed or grader selection still replies "success" to the caller.
            return processOneClickTagsSetup(session, serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            // Only a failed Uni reaches here; the reply carries code 500 and the task name, a dash
            // and the error's message.
            log.error("\u274c Failed to process grader one-click tag setup task", err);
            message.fail(500, "GraderOneClickTagSetupTask - " + err.getMessage());
        });
    }

    /**
     * Process the one-click tags setup using the provided hibernate reactive session
     *
     * @param session The hibernate reactive session
     * @param message The server message containing the setup details
     * @return A Uni that completes when the processing is finished
     */
    private Uni<Void> processOneClickTagsSetup(Mutiny.Session session, UWEServerMessage message) {
        // The session hash only tells sessions apart in the debug log.
        log.debug("\ud83d\udd04 Processing one-click tags setup for session: {}", session.hashCode());

        // Both IDs are checked before any database call; each missing one ends the work with an
        // empty item.
        if (message.getFarmId() == null) {
            log.warn("\u26a0\ufe0f Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("\u26a0\ufe0f Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm lookup runs on the transactional session with null as its third argument; the
        // other grader listeners here resolve a system and token first and pass those instead.
        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("\u26a0\ufe0f Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    // The shed is taken from the loaded farm by ID, so a shed ID that belongs to
                    // another farm is treated as not found.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.warn("\u26a0\ufe0f Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // Process the setup
                    processMessage(message);

                    // Get selected graders
                    List<GraderDTO> graders = getSelectedGraders(message);
                    // Only an empty selection stops here; a selection made only of disabled
                    // graders passes and yields empty groups.
                    if(graders.isEmpty())
                    {
                        log.warn("\u26a0\ufe0f No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }

                    // Group tasks by COM port and enqueue as groups
                    log.info("\ud83d\udd04 Preparing per-COM-port message groups for {} selected graders", graders.size());
                    // Keys are COM port numbers, and TreeMap keeps them in ascending order for
                    // both maps. Three passes fill each port's list, so it holds every
                    // SetDeviceModeEnabled, then every ClearUIDFifoBuffers, then every
                    // ClearLogInDisplay. Example: graders 1 and 2 on port 3 and grader 3 on port 5
                    // give port 3 [SDM1, SDM2, CUF1, CUF2, CLD1, CLD2] and port 5 [SDM3, CUF3,
                    // CLD3].
                    java.util.Map<Integer, java.util.List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                    java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                    // First, create MessageSpecs grouped by COM port and track per-port configs
                    for (GraderDTO grader : graders) {
                        // All three passes use this same check, so a disabled grader gets no
                        // message of any kind.
                        if (!grader.isEnabled()) {
                            log.debug("\u23ed\ufe0f Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        // The shed maps grader number to server number, and that server's
                        // connection gives the COM port used as the group key.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        za.co.uweassist.client.graders.Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var properties = server.getProperties();

                        // Register per-port default config (use server-specific values when available, with
                        // conservative fallbacks)
                        try {
                            // Each value falls back on its own: a server whose properties set only
                            // a retry of 4 gets Config(4, 3000, 5000). Delay and timeout go
                            // through intValue before widening to long.
                            int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                    ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                    ? properties.getGeneralMessageDelay().intValue() : 3000L;
                            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                    ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                            // put overwrites, so when graders share a port, each later grader's
                            // server settings replace the port entry. Example: two graders on port
                            // 3 with retries 4 then 1 give SetDeviceModeEnabled messages with 4
                            // and 1, and leave port 3 at retry 1.
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {
                            // If anything fails, fall back to safe defaults
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // Takes the port config just chosen, so null properties get its defaults.
                        Config config = perPortConfigs.get(comPort);
                        // The constructor takes delay, retry, timeout, then retry again, port and
                        // server number; the config's retry fills both retry arguments.
                        SetDeviceModeEnabled cs = new SetDeviceModeEnabled(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        // The grader number is set before generateMessage, the order kept for
                        // every message kind in these listeners.
                        cs.generateMessage();

                        // The first message for a port creates that port's list; later ones append
                        // in grader order.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                        log.debug("\u2795 Added SetDeviceModeEnabled task for grader: {}", grader.getGraderNumber());
                    }

                    // Then, add the ClearUIDFifoBuffers MessageSpecs, keeping any per-port configs already registered
                    for (GraderDTO grader : graders) {
                        if (!grader.isEnabled()) {
                            log.debug("\u23ed\ufe0f Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        // The server is resolved again here; this pass visits the same enabled
                        // graders, so it reaches the same ports as the first.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        za.co.uweassist.client.graders.Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var properties = server.getProperties();

                        // Register per-port default config (use server-specific values when available, with
                        // conservative fallbacks)
                        try {
                            int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                    ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                    ? properties.getGeneralMessageDelay().intValue() : 3000L;
                            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                    ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                            // putIfAbsent keeps the entry the first pass left. In the example
                            // above, both ClearUIDFifoBuffers messages on port 3 get retry 1,
                            // while the first SetDeviceModeEnabled got 4.
                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable t) {
                            // If anything fails, fall back to safe defaults
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // After the first pass, every port reached here already has an entry, so
                        // this lookup finds a config.
                        Config config = perPortConfigs.get(comPort);
                        ClearUIDFifoBuffers cs = new ClearUIDFifoBuffers(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();

                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                        log.debug("\u2795 Added ClearUIDFifoBuffers task for grader: {}", grader.getGraderNumber());
                    }

                    // Finally, add the ClearLogInDisplay MessageSpecs grouped by COM port
                    for (GraderDTO grader : graders) {
                        if (!grader.isEnabled()) {
                            log.debug("\u23ed\ufe0f Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        // This pass registers no config and reads the entries the first pass left
                        // for each port.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        za.co.uweassist.client.graders.Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();


                        Config config = perPortConfigs.get(comPort);
                        ClearLogInDisplay cs = new ClearLogInDisplay(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();

                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                        log.debug("\u2795 Added ClearLogInDisplay task for grader: {}", grader.getGraderNumber());
                    }




                    // The success flag is set on the request body once the groups are built and
                    // before they are queued.
                    message.setSuccess(true);
                    // Enqueue all per-COM-port groups
                    try {
                        // Create or fetch a sender per COM port with its config
                        for (java.util.Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                            // Each port's sender is created or fetched with that port's final
                            // config, visiting ports in ascending order.
                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }

                        // Global default config for the groups
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        // Enqueue errors fail the task, and the caller is told of the failure.
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("One Click Tags Setup",comMessageSpecs,baseConfig);
                    } catch (Throwable t) {
                        log.error("\u274c Failed to enqueue one-click tags setup groups", t);
                        // Returning a failed Uni instead of throwing sends the error through the
                        // onFailure below, then to the handler, which rolls back and replies 500.
                        return Uni.createFrom().failure(t);
                    }
                    log.trace("\u2705 Successfully processed one-click tags setup task");
                    // Reaching here means the groups were handed to the sender, not that the
                    // graders have answered.
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> {
                    // invoke only observes the error, so it still propagates after logging; this
                    // also covers a failed farm lookup.
                    log.error("\u274c Error processing one-click tags setup: {}", err.getMessage(), err);
                });
    }
}
