/*
 * Handles the "GraderClearStatisticsForSessionTask" event-bus message. It checks the farm, packing
 * shed and packing session IDs, then, inside one reactive Hibernate transaction, loads the farm,
 * the shed and the packing session in turn. The targets are not chosen by the user here; they are
 * the enabled graders found on the session's stations. One ClearStatistics message is built per
 * grader and grouped by the COM port of its server, and each port gets a retry, delay and timeout
 * Config taken from that server's properties. A sender is made for each port, the groups are
 * enqueued on the shared MultiTimedComPortSender, and the reply follows the outcome of the
 * transaction.
 */
package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.graders.ClearStatistics;

@Log4j2
public class ClearStatisticsGradersForSessionListener extends DefaultGraderSelectListener
{
    /**
     * The reply is "success" whenever the Uni ends with an item, which includes every early return
     * below that sends nothing; a failure answers with code 500 and the error message.
     */
    @VertxEventDefinition("GraderClearStatisticsForSessionTask")
    public Uni<Void> handleGraderClearStatisticsForSessionTask(Message<UWEServerMessage> message)
    {
        log.info("🔔 Grader clear statistics for session task event received");

        // withTransaction commits once the returned Uni completes and rolls back if it fails, so
        // the farm and packing session lookups run in one transaction.
        var sessionFactory = IGuiceContext.get(org.hibernate.reactive.mutiny.Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session ->
        {
            var serverMessage = message.body();
            return processClearStatisticsForSession(session, serverMessage);
        })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err ->
                {
                    log.error("❌ Failed to process grader clear statistics for session task", err);
                    message.fail(500, "GraderClearStatisticsForSessionTask - " + err.getMessage());
                });
    }

    /**
     * Each guard returns a completed Uni, so a missing ID or record is logged and the event still
     * ends as a success; an exception thrown inside either chain becomes a failed Uni.
     */
    private Uni<Void> processClearStatisticsForSession(org.hibernate.reactive.mutiny.Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("🧹 Processing clear statistics for session: {}", session.hashCode());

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
        // The packing session ID is required here in addition to the farm and shed IDs, because
        // the graders come from that session's stations.
        if (message.getPackingSessionId() == null)
        {
            log.warn("⚠️ Packing session ID is null, cannot process message");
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

                    // Nested inside the farm step so the session lookup uses the same Hibernate
                    // session and still has the shed in scope for mapping stations to graders.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession ->
                            {
                                if (packingSession == null)
                                {
                                    log.warn("⚠️ Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().voidItem();
                                }

                                processMessage(message);
                                
                                // Get graders from the packing session's stations
                                java.util.Set<za.co.uweassist.client.graders.Grader<?>> graders = new java.util.LinkedHashSet<>();
                                for (var station : packingSession.getStations())
                                {
                                    // Each station resolves its grader against this shed; disabled
                                    // graders are left out of the set.
                                    var grader = station.getGrader(packingShed);
                                    if (grader.isEnabled())
                                    {
                                        graders.add(grader);
                                    }
                                }

                                // Empty when the session has no stations or all their graders are
                                // disabled.
                                if (graders.isEmpty())
                                {
                                    log.warn("⚠️ No enabled graders found in session, cannot process message");
                                    return Uni.createFrom().voidItem();
                                }

                                log.info("🔄 Preparing per-COM-port message groups for {} graders in session", graders.size());
                                // Build per-com groups and per-port config overrides
                                var comMessageSpecs = new java.util.TreeMap<Integer, java.util.List<MessageSpec>>();
                                var perPortConfigs = new java.util.TreeMap<Integer, Config>();

                                for (var grader : graders)
                                {
                                    if (!grader.isEnabled())
                                    {
                                        log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                        continue;
                                    }

                                    // The grader number maps to a server number, and that server's
                                    // connection gives the COM port; graders on servers sharing a
                                    // port go into one group.
                                    Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                    var server = packingShed.getServer(serverNumber);
                                    int comPort = server.getConnection().getComPort();
                                    var properties = server.getProperties();
                                    // capture per-port config (a later grader on the same port replaces it)
                                    try {
                                        int retry = properties == null || properties.getGeneralMessageRetry() == null ? 2 : properties.getGeneralMessageRetry().intValue();
                                        // The delay and timeout are read as int and widened to
                                        // long.
                                        long delayMs = properties == null || properties.getGeneralMessageDelay() == null ? 3000L : properties.getGeneralMessageDelay().intValue();
                                        long timeoutMs = properties == null || properties.getGeneralMessageTimeout() == null ? 5000L : properties.getGeneralMessageTimeout().intValue();
                                        perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                    } catch (Throwable ignore) {
                                        perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                    }

                                    // Taken from the map, not the locals, so the config kept by
                                    // the catch path is used too.
                                    Config config = perPortConfigs.get(comPort);
                                    ClearStatistics<?> cs = new ClearStatistics<>(config.delayMs(), config.retry(), config.timeoutMs(), config.retry(), comPort, server.getServerNumber());
                                    cs.setGraderNumber(grader.getGraderNumber());
                                    cs.generateMessage();
                                    comMessageSpecs.computeIfAbsent(comPort, k -> new java.util.ArrayList<>()).add(cs);
                                    log.debug("➕ Added clear statistics task for grader: {}", grader.getGraderNumber());
                                }

                                // Set before enqueueing, so the body already says success if the
                                // enqueue below throws.
                                message.setSuccess(true);
                                
                                try
                                {
                                    // Creates or fetches each port's sender with its own config
                                    // before any group is queued.
                                    for (var e : perPortConfigs.entrySet())
                                    {
                                        MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                    }
                                    // Carries the same values as the per-port fallback: 2 retries,
                                    // 3000 ms delay, 5000 ms timeout.
                                    Config baseConfig = new Config(2, 3000L, 5000L);
                                    MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Clear Statistics For Session", comMessageSpecs, baseConfig);
                                    log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                } catch (Throwable t)
                                {
                                    log.error("❌ Failed to enqueue clear statistics for session groups", t);
                                    // A failed Uni rolls the transaction back and makes the
                                    // handler answer with 500.
                                    return Uni.createFrom().failure(t);
                                }
                                log.trace("✅ Successfully processed clear statistics for session task");
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure().invoke(err -> log.error("❌ Error processing clear statistics for session: {}", err.getMessage(), err));
    }
}
