/*
 * Answers a GraderFormatUIDTask bus request by turning each enabled, selected grader of a packing
 * shed into a ClearUIDStore message and queuing the messages on the serial ports of the graders'
 * servers. The handler opens a reactive transaction. processFormatUID then resolves the
 * enterprise, grader system, system token, farm and packing shed in turn, and stops quietly when
 * an id or record is missing. Graders are grouped by COM port in two sorted maps, one of message
 * specs and one of per-port timing configs. Both maps go to the shared MultiTimedComPortSender in
 * one named call, and the bus reply is "success" when the chain completes or a 500 failure when it
 * fails.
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
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearUIDStore;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Uses enterpriseService, farmService, processMessage and getSelectedGraders, none of which are
 * declared here, so they come from DefaultGraderSelectListener or a class above it.
 */
@Log4j2
public class FormatUIDGradersListener
        extends DefaultGraderSelectListener {

    /**
     * Every path that ends with an empty item still replies "success", including the early returns
     * for a missing id, farm, shed or selection; only a failed Uni leads to message.fail with code
     * 500 and the error text after the event name.
     */
    @VertxEventDefinition("GraderFormatUIDTask")
    public Uni<Void> handleGraderFormatUIDTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader format UID task event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            // The body is read inside the transaction lambda, so every lookup below runs on that
            // one session.
            UWEServerMessage serverMessage = message.body();
            return processFormatUID(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader format UID task", err);
                    message.fail(500, "GraderFormatUIDTask - " + err.getMessage());
                });
    }

    /**
     * Validates the message, resolves the packing shed and queues one clear-UID message per
     * enabled selected grader; it returns an empty item both on success and on each early stop.
     */
    private Uni<Void> processFormatUID(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing format UID for session: {}", session.hashCode());

        // Farm id and packshed id are both required; either being null ends with an empty item
        // before any database call.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Each lookup needs the result of the one before: the enterprise by application name, then
        // the "GraderSystem" system and its token for that enterprise, then the farm read with
        // that system and token. A failure at any step skips the rest and reaches the onFailure
        // logger at the end.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                                .chain(farm -> {
                                                                    // A missing farm or packing shed ends the chain with
                                                                    // an empty item, which the handler still answers
                                                                    // with "success".
                                                                    if (farm == null) {
                                                                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                                                                        return Uni.createFrom().voidItem();
                                                                    }

                                                                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                                    if (packingShed == null) {
                                                                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                                                                        return Uni.createFrom().voidItem();
                                                                    }

                                                                    // processMessage runs on the message before
                                                                    // getSelectedGraders reads the selection from it;
                                                                    // keep this order.
                                                                    processMessage(message);
                                                                    List<GraderDTO> graders = getSelectedGraders(message);
                                                                    if (graders.isEmpty()) {
                                                                        log.warn("⚠️ No graders selected, cannot process message");
                                                                        return Uni.createFrom().voidItem();
                                                                    }

                                                                    // Build multi-port capable structure: Map<COM, List<MessageSpec>> in deterministic order
                                                                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());
                                                                    // TreeMap keys iterate in ascending port order, so
                                                                    // sender set-up and groups run from the lowest port
                                                                    // number. For example, graders 3 and 5 on a server
                                                                    // at COM 4 and grader 7 on COM 2 give {2=[grader 7],
                                                                    // 4=[grader 3, grader 5]}, each list in the order
                                                                    // the graders were selected.
                                                                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                    // Holds one Config per port; the loop below gives
                                                                    // this map and comMessageSpecs the same port keys.
                                                                    Map<Integer, Config> perPortConfigs = new TreeMap<>();

                                                                    for (GraderDTO grader : graders) {
                                                                        // If every selected grader is disabled, the loop
                                                                        // adds nothing, and the empty maps still reach the
                                                                        // enqueue call below.
                                                                        if (!grader.isEnabled()) {
                                                                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                                                            continue;
                                                                        }
                                                                        // The grader number maps to a server number in the
                                                                        // shed, and that server's connection gives the COM
                                                                        // port, so several graders on one server share a
                                                                        // port and its group.
                                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                        Server server = packingShed.getServer(serverNumber);
                                                                        int comPort = server.getConnection().getComPort();
                                                                        var properties = server.getProperties();

                                                                        // Derive per-port config from server properties (fallback to defaults if any null)
                                                                        try {
                                                                            // Each value falls back on its own: properties with
                                                                            // retry 4, delay null and timeout 8000 give
                                                                            // Config(4, 3000, 8000), and null properties give
                                                                            // Config(2, 3000, 5000).
                                                                            int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                                                                    ? properties.getGeneralMessageRetry()
                                                                                    : 2;
                                                                            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                                                                    ? properties.getGeneralMessageDelay()
                                                                                    : 3000L;
                                                                            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                                                                    ? properties.getGeneralMessageTimeout()
                                                                                    : 5000L;
                                                                            // put replaces any earlier entry, so when several
                                                                            // enabled graders share a port, the last one
                                                                            // processed sets the config for that port's sender;
                                                                            // the catch below uses putIfAbsent and keeps an
                                                                            // entry already there.
                                                                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                                        } catch (Throwable ignored) {
                                                                            // If anything goes wrong, keep a conservative default
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                                        }

                                                                        // These arguments come from the port config just
                                                                        // chosen, so a null properties object or a null field
                                                                        // gets the same defaults here.
                                                                        Config config = perPortConfigs.get(comPort);
                                                                        // The retry count fills both the second and fourth
                                                                        // constructor arguments, and the COM port and server
                                                                        // number match the port group the message is added
                                                                        // to.
                                                                        ClearUIDStore cs = new ClearUIDStore(
                                                                                config.delayMs(),   // delay
                                                                                config.retry(),     // retry
                                                                                config.timeoutMs(), // timeout
                                                                                config.retry(),
                                                                                comPort,
                                                                                server.getServerNumber()
                                                                        );
                                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                                        cs.generateMessage();

                                                                        // computeIfAbsent creates a port's list for its
                                                                        // first grader, and later graders on that port
                                                                        // append to the same list.
                                                                        comMessageSpecs
                                                                                .computeIfAbsent(comPort, k -> new java.util.ArrayList<>())
                                                                                .add(cs);
                                                                        log.debug("➕ Added format UID task for grader: {}", grader.getGraderNumber());
                                                                    }
                                                                    // Success is set before the enqueue. A failure to
                                                                    // enqueue fails the task.
                                                                    message.setSuccess(true);
                                                                    // Enqueue all groups in a single coordinated call for this message
                                                                    try {
                                                                        // Ensure senders exist for ports using per-port configuration
                                                                        for (var e : perPortConfigs.entrySet()) {
                                                                            // Each port that has messages gets a sender built or
                                                                            // fetched with the config chosen above before any
                                                                            // group is enqueued.
                                                                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                                        }
                                                                        // Provide a default config fallback
                                                                        Config baseConfig = new Config(2, 3000L, 5000L);
                                                                        // All port groups go out under the one name "Format
                                                                        // UID NR" with baseConfig, whose values match the
                                                                        // per-port defaults used above.
                                                                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Format UID NR", comMessageSpecs, baseConfig);
                                                                    } catch (Throwable t) {
                                                                        log.error("❌ Failed to enqueue format UID groups", t);
                                                                        // A throw here becomes a failed Uni. It is logged
                                                                        // again by the onFailure below and by the handler,
                                                                        // and the bus reply is a 500 failure even though
                                                                        // success was already set on the message.
                                                                        return Uni.createFrom().failure(t);
                                                                    }
                                                                    log.trace("✅ Successfully processed format UID task");
                                                                    return Uni.createFrom().voidItem();
                                                                })
                                                )
                                )
                )
                .onFailure().invoke(err ->
                        log.error("❌ Error processing format UID: {}", err.getMessage(), err)
                );
    }
}
