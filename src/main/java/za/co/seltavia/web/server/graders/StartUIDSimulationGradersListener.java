/*
 * Handles the GraderStartUIDSimulationTask event bus message inside one reactive Hibernate
 * transaction. It loads the farm and packing shed, builds one SetUIDSimulationMode command for
 * each enabled selected grader, and groups the commands by the COM port of that grader's server. A
 * sender is created for each port with retry, delay and timeout taken from server properties, and
 * then every group is queued on MultiTimedComPortSender. Missing IDs, an unknown farm or shed, or
 * an empty selection end with nothing sent; only errors fail the event.
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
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
import za.co.uweassist.messaging.client.staff.SetUIDSimulationMode;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class StartUIDSimulationGradersListener extends DefaultGraderSelectListener
{

    /**
     * Bound to the GraderStartUIDSimulationTask address. Any normal completion replies "success",
     * including every early exit in processStartUIDSimulation. A failure, such as an enqueue
     * error, is logged and answered with code 500 and the error text.
     */
    @VertxEventDefinition(value = "GraderStartUIDSimulationTask")
    public Uni<Void> handleGraderStartUIDSimulationTask(Message<UWEServerMessage> message)
    {
        log.info("🔔 Grader start UID simulation task event received");

        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processStartUIDSimulation(session, serverMessage);
        })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader start UID simulation task", err);
                    message.fail(500, "GraderStartUIDSimulationTask - " + err.getMessage());
                });
    }

    /**
     * Every skip case returns a completed void Uni rather than a failure, so the handler still
     * replies "success". The trailing onFailure only logs the error and passes it on, so a failure
     * from getFarm or the enqueue step is logged here and again by the handler.
     */
    private Uni<Void> processStartUIDSimulation(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🔄 Processing start UID simulation for session: {}", session.hashCode());

        if (message.getFarmId() == null)
        {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom()
                    .voidItem();
        }
        if (message.getPackshedId() == null)
        {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom()
                    .voidItem();
        }

        return farmService.getFarm(session,
                        message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null)
                    {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom()
                                .voidItem();
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null)
                    {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom()
                                .voidItem();
                    }

                    // Apply common message fields
                    processMessage(message);
                    List<GraderDTO> graders = getSelectedGraders(message);
                    if (graders.isEmpty())
                    {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom()
                                .voidItem();
                    }

                    // Build per-COM-port message groups
                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());
                    // The TreeMap keeps port keys in ascending order, so graders on ports 7 and 3
                    // give entries 3 then 7. Senders are created and groups handed over in that
                    // order.
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                    // A later grader on the same port replaces the earlier entry. Example: grader
                    // 1 on a server with retry 3 and grader 2 on another server with retry 5, both
                    // on COM 4, leave retry 5 as the sender config for port 4.
                    Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                    for (GraderDTO grader : graders)
                    {
                        // A disabled grader adds neither a message nor a port config. If every
                        // grader is disabled, both maps stay empty and an empty group map is still
                        // queued.
                        if (!grader.isEnabled())
                        {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }
                        // The grader number leads through the shed's location map to a server
                        // number, and that server's connection gives the COM port that keys both
                        // maps.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        var server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var properties = server.getProperties();

                        // Prepare per-port config upsert only when we process at least one grader for this port
                        try
                        {
                            // Each value falls back on its own, so a server whose properties set
                            // only a delay of 1000 ms yields retry 2, delay 1000 ms and timeout
                            // 5000 ms.
                            int retry = properties != null && properties.getGeneralMessageRetry() != null
                                    ? properties.getGeneralMessageRetry() : 2;
                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                    ? properties.getGeneralMessageDelay() : 3000L;
                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                    ? properties.getGeneralMessageTimeout() : 5000L;
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable ignored)
                        {
                            // Default fallback if properties are unavailable
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }
                        // Built from the values the Config above chose, so a server without
                        // properties gets the same defaults as its port.
                        Config config = perPortConfigs.get(comPort);
                        // Arguments go in as delay, retry, timeout, retry again, COM port and the
                        // server's own number.
                        var cs = new SetUIDSimulationMode(config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                        // The server number from the location map is set after construction.
                        cs.setServerNumber(serverNumber);
                        // Per-server mode is off here, while the station swap listener turns it
                        // on; both use staff count 5 and interval 60.
                        cs.setPerServer(false)
                                .setStaffCount(5)
                                .setInterval(60);
                        cs.setOptionMode(SetUIDSimulationMode.UIDOptionModes.SelfTerminate);
                        cs.setGraderNumber(grader.getGraderNumber());

                        // The message is generated only once all fields are set, and the command
                        // then joins its port's group as a MessageSpec.
                        cs.generateMessage();

                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                .add(cs);
                        log.debug("➕ Added start UID simulation task for grader: {}", grader.getGraderNumber());
                    }

                    // Success is marked before enqueueing. An enqueue failure below fails the
                    // chain, so the caller gets the 500 reply.
                    message.setSuccess(true);
                    // Enqueue via MultiTimedComPortSender per COM port
                    try
                    {
                        // Ensure a sender exists per port with its resolved config
                        for (var e : perPortConfigs.entrySet())
                        {
                            // Each port's sender is fetched or created with the Config gathered in
                            // the loop before any group is queued.
                            MultiTimedComPortSender.getInstance()
                                    .getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // Generic default Config for the group task creation
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        MultiTimedComPortSender.getInstance()
                                .enqueueGroupsWithName("Start UID Simulation", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t)
                    {
                        // The caught error becomes a failed Uni, so the handler's failure path
                        // replies 500.
                        log.error("❌ Failed to enqueue start UID simulation groups", t);
                        return Uni.createFrom()
                                .failure(t);
                    }
                    log.trace("✅ Successfully processed start UID simulation task");
                    return Uni.createFrom()
                            .voidItem();
                })
                .onFailure()
                .invoke(err -> log.error("❌ Error processing start UID simulation: {}", err.getMessage(), err));
    }
}
