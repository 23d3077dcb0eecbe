/*
 * Handles the GraderStartStaffSwapUIDSimulationTask event bus message like the plain UID
 * simulation listener, except that commands are built in per-server mode and no per-port sender
 * config is prepared. Inside one reactive Hibernate transaction it loads the farm and packing
 * shed. It turns each enabled selected grader into a SetUIDSimulationMode command, groups the
 * commands by the COM port of the grader's server, and queues them under one task name. Skip cases
 * end with nothing sent; only errors fail the event.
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
public class StartUIDStationSwapSimulationGradersListener extends DefaultGraderSelectListener {

    /**
     * Bound to the GraderStartStaffSwapUIDSimulationTask address. A completed result, including
     * each early exit below, replies "success"; a failure is logged and answered with code 500 and
     * the error text.
     */
    @VertxEventDefinition(value = "GraderStartStaffSwapUIDSimulationTask")
    public Uni<Void> handleGraderStartStaffSwapUIDSimulationTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader start staff swap UID simulation task event received");

        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processStartUIDStationSwapSimulation(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader start staff swap UID simulation task", err);
                    message.fail(500, "GraderStartStaffSwapUIDSimulationTask - " + err.getMessage());
                });
    }

    /**
     * A missing ID, an unknown farm or shed, or an empty selection yields a completed void Uni
     * rather than a failure. The trailing onFailure only logs the error and passes it on, so the
     * handler logs it a second time.
     */
    private Uni<Void> processStartUIDStationSwapSimulation(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing start UID station swap simulation for session: {}", session.hashCode());

        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom()
                    .voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom()
                    .voidItem();
        }

        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom()
                                .voidItem();
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom()
                                .voidItem();
                    }

                    // Apply common message fields
                    processMessage(message);
                    List<GraderDTO> graders = getSelectedGraders(message);
                    if (graders.isEmpty()) {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom()
                                .voidItem();
                    }

                    // Build per-COM-port message groups
                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());
                    // The TreeMap orders groups by ascending COM port. No per-port Config map is
                    // kept, so no sender is created or configured here before enqueueing.
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();

                    for (GraderDTO grader : graders) {
                        // Disabled graders are left out. When all of them are disabled, an empty
                        // map is still queued.
                        if (!grader.isEnabled()) {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }
                        // The grader number leads through the shed's location map to a server
                        // number, whose connection gives the COM port key.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        var server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var properties = server.getProperties();

                        // A server lacking properties, or one of these values, gets the base
                        // config's retry 2, delay 3000 ms and timeout 5000 ms.
                        var cs = new SetUIDSimulationMode(properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L,
                                properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2,
                                properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L,
                                properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2,
                                comPort,
                                server.getServerNumber());
                        // The server number from the location map is set after construction.
                        cs.setServerNumber(serverNumber);
                        // Per-server mode is on here, unlike the plain listener; staff count 5,
                        // interval 60 and the self-terminating option mode match it.
                        cs.setPerServer(true)
                                .setStaffCount(5)
                                .setInterval(60);
                        cs.setOptionMode(SetUIDSimulationMode.UIDOptionModes.SelfTerminate);
                        cs.setGraderNumber(grader.getGraderNumber());

                        // The message is generated once every field is set, and the command then
                        // joins its port's group. Two graders on COM 4 thus end up as a two-item
                        // list under key 4.
                        cs.generateMessage();

                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                .add(cs);
                        log.debug("➕ Added start UID station swap simulation task for grader: {}", grader.getGraderNumber());
                    }

                    // Success is set before enqueueing. An enqueue error fails the chain, so the
                    // caller gets the 500 reply.
                    message.setSuccess(true);
                    try {
                        // Only this default Config goes along with the groups; each server's own
                        // values were passed to its commands' constructors.
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        MultiTimedComPortSender.getInstance()
                                .enqueueGroupsWithName("Start UID Station Swap", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        // The caught error becomes a failed Uni, so the handler's failure path
                        // replies 500.
                        log.error("❌ Failed to enqueue start UID station swap simulation groups", t);
                        return Uni.createFrom()
                                .failure(t);
                    }
                    log.trace("✅ Successfully processed start UID station swap simulation task");
                    return Uni.createFrom()
                            .voidItem();
                })
                .onFailure()
                .invoke(err -> log.error("❌ Error processing start UID station swap simulation: {}", err.getMessage(), err));
    }
}
