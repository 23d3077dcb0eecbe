/*
 * Handles "GraderUpdateStyle" event bus messages inside a reactive database transaction, resolving
 * the application's enterprise, the "GraderSystem" system and token, then the farm and packing
 * shed in sequence. For each enabled selected grader, it builds a style message from the request's
 * "style" value and groups it under the COM port of the server the grader is mapped to. Per-port
 * send settings are registered with the shared sender, and the groups are queued under one name.
 * No farm update is published. A missing farm, a missing packing shed or an enqueue error fails
 * the event with a 500 reply.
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.SetGraderStyle;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Vertx Event Bus listener to handle grader style updates
 * <p>
 *     Receives messages to change the style of the selected graders and sends the update to them
 */
@Log4j2
public class UpdateGraderStyleListener extends DefaultGraderSelectListener
{

    /**
     * Handles grader update style events from the Vert.x event bus.
     * <p>
     * This method processes incoming messages to update grader style configurations
     * by delegating to processGraderUpdateStyleEvent within a database transaction.
     * </p>
     *
     * @param message The incoming UWE server message containing grader update style configuration
     * @return A Uni containing void that completes when processing is finished
     */
    @VertxEventDefinition("GraderUpdateStyle")
    public Uni<Void> handleGraderUpdateStyle(Message<UWEServerMessage> message) {
        log.info("🔔 Received grader update style event");
        // Looked up per event from the Guice context; withTransaction commits on completion and
        // rolls back when processing fails, for example on a missing packing shed.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> processGraderUpdateStyleEvent(session, message.body()))
                             .onItem()
                             .invoke(() -> {
                                 log.trace("✅ Successfully processed grader update style event");
                                 // Sent once the transaction succeeds, including when no graders
                                 // are selected and nothing is queued.
                                 message.reply("success");
                             })
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process grader update style event", err);
                                 // With a packing shed ID 12 that is not found, the caller gets
                                 // code 500 and "GraderUpdateStyle - Cannot find packingShed with
                                 // ID: 12"; the returned Uni remains failed.
                                 message.fail(500, "GraderUpdateStyle - " + err.getMessage());
                             });
    }

    /**
     * Processes the update of grader style configurations for selected graders.
     * <p>
     * This method retrieves the appropriate grader configuration based on the farm ID and packing shed ID,
     * then sends the style configuration update to each selected grader through the appropriate COM port.
     * </p>
     *
     * @param session The Hibernate reactive session for database operations
     * @param message The UWE server message containing the grader style update parameters
     * @return A Uni containing void that completes when the update operation is finished, or fails with an
     *         IllegalStateException if the farm or packing shed cannot be found
     */
    private Uni<Void> processGraderUpdateStyleEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing grader update style event with session: {}", session.hashCode());

        // The enterprise is found by the application name, then the "GraderSystem" system and
        // token under it, then the farm with that system and token. Each step waits for the
        // previous one, and any failure skips the rest.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                           .chain(iSystem -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                                                                   .chain(iSystemToken -> farmService.getFarm(session, message.getFarmId(), iSystem, iSystemToken)
                                                                                                                                                     .chain(farm -> {
                                                                                                                                                         // A null farm becomes an IllegalStateException
                                                                                                                                                         // failure, so no graders are read and the
                                                                                                                                                         // transaction rolls back.
                                                                                                                                                         if (farm == null) {
                                                                                                                                                             log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
                                                                                                                                                         }
                                                                                                                                                         // The message's packing shed ID selects the shed
                                                                                                                                                         // within the loaded farm; its server map and servers
                                                                                                                                                         // drive the port grouping below.
                                                                                                                                                         PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                                                                                                                         if (packingShed == null) {
                                                                                                                                                             log.error("❌ PackingShed not found for ID: {}", message.getPackshedId());
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .failure(new IllegalStateException("Cannot find packingShed with ID: " + message.getPackshedId()));
                                                                                                                                                         }

                                                                                                                                                         // The selection comes from getSelectedGraders in
                                                                                                                                                         // DefaultGraderSelectListener; an empty list returns
                                                                                                                                                         // an empty item, which the handler answers with
                                                                                                                                                         // "success".
                                                                                                                                                         List<GraderDTO> graders = getSelectedGraders(message);

                                                                                                                                                         if (graders.isEmpty()) {
                                                                                                                                                             log.warn("⚠️ No graders selected for update");
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .voidItem();
                                                                                                                                                         }
                                                                                                                                                         // The request data is taken once here and read for
                                                                                                                                                         // the "style" entry per grader, so every enabled
                                                                                                                                                         // grader gets the same style value.
                                                                                                                                                         Map<String, Object> graderIn = message.getData();

                                                                                                                                                         Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                                                                                                         // TreeMaps keyed by COM port keep sender setup and
                                                                                                                                                         // queuing in ascending port order.
                                                                                                                                                         java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                                                                                                                                         // The loop runs over the selected graders in list
                                                                                                                                                         // order; each enabled one that completes yields one
                                                                                                                                                         // style message.
                                                                                                                                                         for (GraderDTO grader : graders) {
                                                                                                                                                             // A disabled grader is skipped before its server is
                                                                                                                                                             // looked up, so it adds neither a config entry nor a
                                                                                                                                                             // message.
                                                                                                                                                             if (!grader.isEnabled()) {
                                                                                                                                                                 log.info("⚠️ Grader is disabled, skipping update for grader: {}",
                                                                                                                                                                          grader.getGraderNumber());
                                                                                                                                                                 continue;
                                                                                                                                                             }

                                                                                                                                                             // The packing shed maps the grader number to a
                                                                                                                                                             // server number, and that server's connection gives
                                                                                                                                                             // the COM port used as the key for this grader.
                                                                                                                                                             Integer serverNumber = packingShed.getGradersServerLocation()
                                                                                                                                                                                               .get(grader.getGraderNumber());
                                                                                                                                                             Server server = packingShed.getServer(serverNumber);
                                                                                                                                                             int comPort = server.getConnection()
                                                                                                                                                                                 .getComPort();

                                                                                                                                                             // Properties may be null. The config block below
                                                                                                                                                             // falls back to retry 2, delay 3000 and timeout 5000
                                                                                                                                                             // for any missing value, so retry 3 alone gives
                                                                                                                                                             // Config(3, 3000, 5000).
                                                                                                                                                             UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                                                                                                                             try {
                                                                                                                                                                 int retry = properties != null && properties.getGeneralMessageRetry() != null
                                                                                                                                                                         ? properties.getGeneralMessageRetry()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 2;
                                                                                                                                                                 // Delay and timeout are taken through intValue and
                                                                                                                                                                 // widened to long, so a delay of 2500 is stored as
                                                                                                                                                                 // 2500 ms.
                                                                                                                                                                 long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                                                                                                                                                         ? properties.getGeneralMessageDelay()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 3000L;
                                                                                                                                                                 long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                                                                                                                                                         ? properties.getGeneralMessageTimeout()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 5000L;
                                                                                                                                                                 // The put replaces any earlier entry for the port,
                                                                                                                                                                 // so when several enabled graders share a port, the
                                                                                                                                                                 // last one's server settings are the ones
                                                                                                                                                                 // registered.
                                                                                                                                                                 perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                                                                                                                             } catch (Throwable t) {
                                                                                                                                                                 // If reading properties throws, an entry from an
                                                                                                                                                                 // earlier grader on the port is kept, and only a
                                                                                                                                                                 // port without one gets the defaults. Either way,
                                                                                                                                                                 // the get below finds a config.
                                                                                                                                                                 perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                                                                                                                             }

                                                                                                                                                             // Built from the values the config block chose, so a
                                                                                                                                                             // server with no properties gets its port's defaults.
                                                                                                                                                             // The retry value is passed twice.
                                                                                                                                                             Config config = perPortConfigs.get(comPort);
                                                                                                                                                             // For example, a server with delay 2000, retry 4 and
                                                                                                                                                             // timeout 6000 gives SetGraderStyle(2000, 4, 6000,
                                                                                                                                                             // 4, port, server number).
                                                                                                                                                             SetGraderStyle cs = new SetGraderStyle(config.delayMs(),
                                                                                                                                                                                                    config.retry(),
                                                                                                                                                                                                    config.timeoutMs(),
                                                                                                                                                                                                    config.retry(),
                                                                                                                                                                                                    comPort,
                                                                                                                                                                                                    server.getServerNumber());
                                                                                                                                                             // The "style" value must print as a plain integer: 1
                                                                                                                                                             // or "1" give 1, while "1.0", "bold" or a missing
                                                                                                                                                             // entry throw. Mutiny turns that into a failed chain
                                                                                                                                                             // and a 500 reply.
                                                                                                                                                             cs.setStyle(Integer.valueOf(graderIn.get("style")
                                                                                                                                                                                                 .toString()));
                                                                                                                                                             cs.setGraderNumber(grader.getGraderNumber());
                                                                                                                                                             // generateMessage runs after the style and grader
                                                                                                                                                             // number are set, as the last step before the
                                                                                                                                                             // message joins its port's group.
                                                                                                                                                             cs.generateMessage();

                                                                                                                                                             // The port's list is created on first use and filled
                                                                                                                                                             // in selection order.
                                                                                                                                                             comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                                                                                                                                                            .add(cs);
                                                                                                                                                             log.info("✅ Added style update task for grader: {}", grader.getGraderNumber());
                                                                                                                                                         }

                                                                                                                                                         // A sender is created or fetched for each port with
                                                                                                                                                         // its own config before the groups are queued.
                                                                                                                                                         // Errors here are logged and fail the event.
                                                                                                                                                         try {
                                                                                                                                                             for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                                                                                                                                 MultiTimedComPortSender.getInstance()
                                                                                                                                                                                        .getOrCreateSender(e.getKey(), e.getValue());
                                                                                                                                                             }
                                                                                                                                                             // A fixed config equal to the per-port fallback,
                                                                                                                                                             // passed with the groups to enqueueGroupsWithName.
                                                                                                                                                             Config baseConfig = new Config(2, 3000L, 5000L);

                                                                                                                                                             // Every port's group is queued in one call named
                                                                                                                                                             // "Update Grader Style"; if all selected graders
                                                                                                                                                             // were disabled, the map passed is empty.
                                                                                                                                                             MultiTimedComPortSender.getInstance()
                                                                                                                                                                                    .enqueueGroupsWithName("Update Grader Style", comMessageSpecs, baseConfig);
                                                                                                                                                             log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                                                                                                                         } catch (Throwable t) {
                                                                                                                                                             log.error("❌ Failed to enqueue update grader style groups", t);
                                                                                                                                                             // The failed Uni rolls back the transaction and
                                                                                                                                                             // leads to a 500 reply, unlike the display listener,
                                                                                                                                                             // which only logs this case.
                                                                                                                                                             return Uni.createFrom().failure(t);
                                                                                                                                                         }

                                                                                                                                                         // Reached once queueing returns; the handler then
                                                                                                                                                         // sends "success" after the commit.
                                                                                                                                                         return Uni.createFrom()
                                                                                                                                                                   .voidItem();
                                                                                                                                                     }))));

    }

}
