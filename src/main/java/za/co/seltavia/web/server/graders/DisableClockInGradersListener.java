/*
 * Handles the "GraderDisableClockInTask" event-bus message. Within one reactive transaction it
 * resolves the enterprise, the "GraderSystem" system and its identity token, loads the farm with
 * them, and builds one SetDeviceModeDisabled command for each enabled selected grader. The
 * commands are grouped by the COM port of each grader's server, a sender is ensured for each port
 * with that port's timing config, and all groups are queued together under one name. The handler
 * replies "success" once the transaction completes and fails the message with code 500 otherwise.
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
import za.co.uweassist.messaging.client.graders.SetDeviceModeDisabled;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * farmService, enterpriseService, processMessage and getSelectedGraders are not declared here, so
 * they come from DefaultGraderSelectListener.
 */
public class DisableClockInGradersListener extends DefaultGraderSelectListener {
    private static final Logger log = LogManager.getLogger(DisableClockInGradersListener.class);

    /**
     * The annotation binds this method to the event address; the message body is read inside the
     * transaction lambda, so it is taken only once a session is open.
     */
    @VertxEventDefinition("GraderDisableClockInTask")
    public Uni<Void> handleGraderDisableClockInTask(Message<UWEServerMessage> message) {
        log.info("🔔 Grader disable clock in task event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The reply "success" goes out only after the transaction completes; a failure replies
        // with code 500.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processDisableClockIn(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    // Covers failures from each lookup in the chain, from a grader whose server
                    // can't be resolved, and from the enqueue; the transaction has been rolled
                    // back before this runs.
                    log.error("❌ Failed to process grader disable clock in task", err);
                    message.fail(500, "GraderDisableClockInTask - " + err.getMessage());
                });
    }

    /**
     * The early returns complete with no item rather than failing, so a message missing its farm
     * or packshed ID still gets the "success" reply.
     */
    private Uni<Void> processDisableClockIn(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing disable clock in for session: {}", session.hashCode());

        // Both ID checks run before the enterprise lookup, so an incomplete message costs no
        // query.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        // Each lookup feeds the next: the enterprise named by BootConfigServer.applicationName
        // selects the "GraderSystem" system and its token, and both are passed to getFarm together
        // with the farm ID; a failure at any step fails the whole chain.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            // The shed named by the message supplies both the
                                            // grader-to-server map and the servers used in the
                                            // loop below.
                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                                            // Runs before getSelectedGraders reads the selection
                                            // from the same message.
                                            processMessage(message);

                                            // Group one disable message per selected grader by COM port
                                            List<GraderDTO> graders = getSelectedGraders(message);
                                            // An empty selection returns before any map or sender
                                            // is touched, and success is not set on the message.
                                            if (graders.isEmpty()) {
                                                log.warn("⚠️ No graders selected, cannot process message");
                                                return Uni.createFrom().voidItem();
                                            }

                                            log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());


                                            // TreeMaps keep ports in ascending order, so graders
                                            // on ports 7, 3 and 7 give a group for port 3 and then
                                            // port 7, with both port-7 commands in one list in
                                            // grader order.
                                            Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                            Map<Integer, Config> perPortConfigs = new TreeMap<>();


                                            for (GraderDTO grader : graders) {
                                                if (!grader.isEnabled()) {
                                                    log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                                    continue;
                                                }
                                                // The grader number gives a server number, and that
                                                // server's connection gives the COM port; this runs
                                                // outside the try, so if getServer yields null the
                                                // next line throws and fails the task.
                                                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                Server server = packingShed.getServer(serverNumber);
                                                int comPort = server.getConnection().getComPort();
                                                UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                // Each setting falls back on its own: properties
                                                // with a delay of 1000 and nothing else give
                                                // Config(2, 1000, 5000).
                                                try {
                                                    int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                                                    long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                                                    long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                                                    // put overwrites per port: if the first port-4
                                                    // grader has retry 5 and the second has no
                                                    // properties, the port-4 sender gets Config(2, 3000,
                                                    // 5000), while the first command keeps retry 5.
                                                    perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                } catch (Throwable t) {

                                                    // Fallback defaults
                                                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                }
                                                // Use the port config chosen above for this grader
                                                Config config = perPortConfigs.get(comPort);
                                                // The values are read from the map entry, so on the
                                                // catch path they are an earlier grader's config for
                                                // this port or the defaults.
                                                SetDeviceModeDisabled cs = new SetDeviceModeDisabled(config.delayMs(),
                                                        config.retry(),
                                                        config.timeoutMs(),
                                                        config.retry(),
                                                        comPort, server.getServerNumber());
                                                cs.setGraderNumber(grader.getGraderNumber());
                                                cs.generateMessage();
                                                // computeIfAbsent creates a port's list the first
                                                // time that port is seen, so each port forms exactly
                                                // one group.
                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

                                                log.debug("➕ Added disable clock in task for grader: {}", grader.getGraderNumber());
                                            }

                                            // Success is set before the enqueue; an enqueue
                                            // failure fails the task.
                                            message.setSuccess(true);

                                            // Fire-and-forget enqueue; a failure fails the task
                                            try {
                                                // Ensure per-port senders with proper config exist
                                                for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                    // Every port in the groups gets a sender built from
                                                    // its own Config before the groups are handed over.
                                                    MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                }
                                                // Default config passed along with the groups
                                                Config baseConfig = new Config(2, 3000L, 5000L);
                                                // All groups go in one call under one name;
                                                // baseConfig repeats the fallback defaults, and the
                                                // map is empty when every selected grader was
                                                // disabled.
                                                MultiTimedComPortSender.getInstance().enqueueGroupsWithName("disable clock In", comMessageSpecs, baseConfig);
                                            } catch (Throwable t) {
                                                log.error("❌ Failed to enqueue disable clock in groups", t);
                                                // This failure passes through the chain's onFailure
                                                // and the handler's, so the transaction rolls back
                                                // and the caller gets code 500 even though success
                                                // was already set.
                                                return Uni.createFrom().failure(t);
                                            }

                                            log.trace("✅ Successfully processed disable clock in task");
                                            // Completes normally even when every selected grader
                                            // was skipped as disabled and only an empty map was
                                            // queued.
                                            return Uni.createFrom().voidItem();
                                        })
                                ))
                ).onFailure().invoke(err -> log.error("❌ Error processing disable clock in: {}", err.getMessage(), err));
    }
}
