/*
 * Handles the "GraderClearSessionTask" event-bus message. Inside a reactive Hibernate transaction
 * it loads the farm and packing shed named in the message, reads the graders selected in it, and
 * builds one ClearSession message for each enabled grader. Messages are grouped by the COM port of
 * the server each grader sits on, and each port gets a retry, delay and timeout Config taken from
 * that server's properties. A sender is made for each port before the groups are enqueued on the
 * shared MultiTimedComPortSender, and the event-bus reply follows the outcome of the transaction.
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
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearSession;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class ClearSessionGradersListener extends DefaultGraderSelectListener
{
    /**
     * Replies "success" whenever the Uni completes with an item, including the early returns below
     * where nothing is sent; any failure, enqueueing included, answers with code 500 and the error
     * text.
     */
    @VertxEventDefinition("GraderClearSessionTask")
    public Uni<Void> handleGraderClearSessionTask(Message<UWEServerMessage> message)
    {
        log.info("🔔 Grader clear session task event received");

        // withTransaction commits when the returned Uni completes and rolls back if it fails.
        var sessionFactory = IGuiceContext.get(org.hibernate.reactive.mutiny.Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session ->
        {
            var serverMessage = message.body();
            return processClearSession(session, serverMessage);
        })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err ->
                {
                    log.error("❌ Failed to process grader clear session task", err);
                    message.fail(500, "GraderClearSessionTask - " + err.getMessage());
                });
    }

    /**
     * A missing ID, farm, shed or selection ends in a completed Uni without touching any port, so
     * those cases never fail the event; exceptions thrown inside the chain become a failed Uni.
     */
    private Uni<Void> processClearSession(org.hibernate.reactive.mutiny.Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🧹 Processing clear session for session: {}", session.hashCode());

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

        return farmService.getFarm(session, message.getFarmId(), null, new UUID[0])
                .chain(farm -> 
                {
                    if (farm == null)
                    {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    var packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null)
                    {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // Use selected graders from UI to determine target graders
                    processMessage(message);
                    // Only an empty list stops here. Disabled graders are skipped in the loop
                    // below, so a selection of nothing but disabled graders still reaches the
                    // enqueue step with an empty map.
                    List<GraderDTO> graders = getSelectedGraders(message);
                    if (graders.isEmpty())
                    {
                        log.warn("⚠️ No graders selected, cannot process message");
                        return Uni.createFrom().voidItem();
                    }

                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());
                    // Build per-com groups and per-port config overrides
                    var comMessageSpecs = new java.util.TreeMap<Integer, List<MessageSpec>>();
                    var perPortConfigs = new java.util.TreeMap<Integer, Config>();

                    for (GraderDTO grader : graders)
                    {
                        if (!grader.isEnabled())
                        {
                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                            continue;
                        }

                        // The grader number maps to a server number, whose connection gives the
                        // COM port; graders on servers sharing a port go into one group.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        var server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        var properties = server.getProperties();
                        // capture per-port config (a later grader on the same port replaces it)
                        try {
                            int retry = properties == null || properties.getGeneralMessageRetry() == null ? 2 : properties.getGeneralMessageRetry().intValue();
                            long delayMs = properties == null || properties.getGeneralMessageDelay() == null ? 3000L : properties.getGeneralMessageDelay().intValue();
                            long timeoutMs = properties == null || properties.getGeneralMessageTimeout() == null ? 5000L : properties.getGeneralMessageTimeout().intValue();
                            perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                        } catch (Throwable ignore) {
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // Read back from the map so the config kept by the catch path is used as
                        // well.
                        Config config = perPortConfigs.get(comPort);
                        ClearSession cs = new ClearSession(config.delayMs(), config.retry(), config.timeoutMs(), config.retry(), comPort, server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();
                        comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                        log.debug("➕ Added clear session task for grader: {}", grader.getGraderNumber());
                    }

                    // Set before enqueueing, so the body carries success even if the enqueue below
                    // throws.
                    message.setSuccess(true);

                    try
                    {
                        // Every port's sender is created or fetched with its own config before any
                        // group is enqueued.
                        for (var e : perPortConfigs.entrySet())
                        {
                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Clear Session", comMessageSpecs, baseConfig);
                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t)
                    {
                        log.error("❌ Failed to enqueue clear session groups", t);
                        return Uni.createFrom().failure(t);
                    }

                    log.trace("✅ Successfully processed clear session task");
                    return Uni.createFrom().voidItem();
                })
                .onFailure().invoke(err -> log.error("❌ Error processing clear session: {}", err.getMessage(), err));
    }
}
