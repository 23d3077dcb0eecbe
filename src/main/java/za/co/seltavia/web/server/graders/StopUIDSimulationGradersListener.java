/*
 * Handles the "GraderStopUIDSimulationTask" event-bus message by turning off UID simulation on the
 * graders it selects. Inside one reactive Hibernate transaction it loads the farm and packing shed
 * named in the message and keeps only the enabled graders among those selected. For each one it
 * builds a SetUIDSimulationMode message in Disable mode and files it under the COM port of the
 * server that grader belongs to. It then registers a sender for each port with that port's retry,
 * delay and timeout settings, and enqueues every port group as one named batch. The caller gets
 * "success" when the returned Uni completes and a 500 failure when it fails, so early exits for
 * missing data still answer "success".
 */
package za.co.seltavia.web.server.graders;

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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.staff.SetUIDSimulationMode;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Listener for handling stop UID simulation grader tasks.
 * This component sends SetUIDSimulationMode messages to stop simulations on the selected, enabled graders.
 */
@Log4j2
public class StopUIDSimulationGradersListener
        extends DefaultGraderSelectListener
{

    /**
     * The reply is sent only after the transactional Uni completes. A failed Uni, such as one from
     * the enqueue step, is logged and answered with code 500 plus the error text instead.
     */
    @VertxEventDefinition("GraderStopUIDSimulationTask")
    public Uni<Void> handleGraderStopUIDSimulationTask(Message<UWEServerMessage> message)
    {
        log.info("🔔 Grader stop UID simulation task event received");
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session ->
                {
                    var serverMessage = message.body();
                    return processStopUIDSimulation(session, serverMessage);
                })
                .onItem()
                .invoke(() -> message.reply("success"))
                .onFailure()
                .invoke(err ->
                {
                    log.error("❌ Failed to process grader stop UID simulation task", err);
                    message.fail(500, "GraderStopUIDSimulationTask - " + err.getMessage());
                });
    }

    private Uni<Void> processStopUIDSimulation(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🛑 Processing stop UID simulation for session: {}", session.hashCode());

        // A missing ID ends with a completed void Uni rather than a failure, so the caller is
        // still told "success".
        if (message.getFarmId() == null)
        {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null)
        {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm is looked up in the same transactional session, and a null farm is treated as a
        // soft miss like the null IDs above.
        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null)
                    {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null)
                    {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // processMessage comes from the superclass and is called first on the same
                    // message that the superclass's getSelectedGraders then reads, so keep these
                    // two calls in this order.
                    processMessage(message);
                    List<GraderDTO> graders = getSelectedGraders(message);
                    if (graders.isEmpty())
                    {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }
                    // Build per-COM-port mapping using each server's message settings
                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());
                    // TreeMap keeps COM ports in ascending order. For example, graders on ports 3
                    // and 1 make port 1's sender get registered and grouped first.
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                    Map<Integer, Config> perPortConfigs = new TreeMap<>();

                    // Stop UID simulation task for each grader
                    for (var grader : graders)
                    {
                        // A disabled grader adds neither a port config nor a message. If every
                        // selected grader is disabled, the maps below stay empty but are still
                        // passed on.
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }
                        // The grader number maps to a server number, and that server's connection
                        // gives the COM port. Graders on the same server therefore share one port
                        // group.
                        var serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        var server = packingShed.getServer(serverNumber);
                        var comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> props = server.getProperties();
                        try {
                            // Each setting falls back to its own default on its own. For example,
                            // props with retry 4 and a null delay give Config(4, 3000, 5000).
                            // Because put overwrites, the last enabled grader seen on a port
                            // decides that port's config.
                            int retry = props != null && props.getGeneralMessageRetry() != null ? props.getGeneralMessageRetry() : 2;
                            long delay = props != null && props.getGeneralMessageDelay() != null ? props.getGeneralMessageDelay() : 3000L;
                            long timeout = props != null && props.getGeneralMessageTimeout() != null ? props.getGeneralMessageTimeout() : 5000L;
                            perPortConfigs.put(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(retry, delay, timeout));
                        } catch (Throwable t) {
                            // If reading the properties throws, putIfAbsent keeps any config
                            // already stored for this port and only falls back to the defaults
                            // when none exists.
                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L));
                        }
                        // Takes the port config just chosen, so null props or null settings get
                        // the same defaults here.
                        Config config = perPortConfigs.get(comPort);
                        // The message carries the port's delay, retry and timeout, and is
                        // addressed by COM port and server number.
                        SetUIDSimulationMode sim = new SetUIDSimulationMode(config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        // Interval, Disable mode and grader number are all set before
                        // generateMessage is called.
                        sim.setInterval(10);
                        sim.setOptionMode(SetUIDSimulationMode.UIDOptionModes.Disable);
                        sim.setGraderNumber(grader.getGraderNumber());
                        sim.generateMessage();
                        // computeIfAbsent creates the port's list on its first grader, then
                        // appends each later grader to it.
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(sim);
                        log.debug("➕ Added stop UID simulation task for grader: {}", grader.getGraderNumber());
                    }
                    // Marked successful before enqueueing; an enqueue error below fails the task.
                    message.setSuccess(true);
                    // Register configs and enqueue
                    try {
                        // A sender is created or fetched for each port with its own config before
                        // anything is enqueued. baseConfig below holds the same values as the
                        // fallback defaults.
                        for (var e : perPortConfigs.entrySet()) {
                            com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }
                        com.guicedee.activitymaster.cerialmaster.client.Config baseConfig = new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L);
                        com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Stop UID Simulation", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("❌ Failed to enqueue stop UID simulation groups", t);
                        // Returning a failed Uni ends the transaction in failure, and the handler
                        // then answers the caller with code 500.
                        return Uni.createFrom().failure(t);
                    }
                    log.trace("✅ Successfully processed stop UID simulation task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure()
                .invoke(err -> log.error("❌ Error processing stop UID simulation: {}", err.getMessage(), err));
    }
}
