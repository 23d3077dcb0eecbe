/*
 * Handles "GraderUpdateFilter" event bus messages inside a reactive database transaction. It
 * resolves the application's enterprise, the "GraderSystem" system and token, then the farm and
 * packing shed, each step starting after the previous one emits. For each enabled selected grader,
 * it builds a weight-filter message from the request's "filter" value, publishes a farm update
 * naming the grader, and groups the message under the grader's server COM port. Per-port send
 * settings are registered with the shared sender before the groups are queued under one name. A
 * missing farm, a missing packing shed or an enqueue error fails the event with code 500.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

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
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.SetWeightFilter;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Vertx Event Bus listener to handle grader weight filter updates
 * <p>
 *     Receives messages to change the weight filter setting of the selected graders and sends the update to them
 */
@Log4j2
public class UpdateGraderFilterListener extends DefaultGraderSelectListener
{

    /**
     * Guice-injected publisher named "FarmUpdate"; the loop publishes one action through it for
     * each enabled grader whose filter message was built.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Handles grader update filter events from the Vert.x event bus.
     * <p>
     * This method processes incoming messages to update grader filter configurations
     * by delegating to processGraderUpdateFilterEvent within a database transaction.
     * </p>
     *
     * @param message The incoming UWE server message containing grader update filter configuration
     * @return A Uni containing void that completes when processing is finished
     */
    @VertxEventDefinition("GraderUpdateFilter")
    public Uni<Void> handleGraderUpdateFilter(Message<UWEServerMessage> message) {
        log.info("🔔 Received grader update filter event");
        // The factory is fetched from the Guice context for each event; withTransaction commits
        // once the processing Uni completes and rolls back when it fails, such as on a missing
        // farm.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> processGraderUpdateFilterEvent(session, message.body()))
                             .onItem()
                             .invoke(() -> {
                                 log.trace("✅ Successfully processed grader update filter event");
                                 // Replies "success" only when processing completes. This includes
                                 // the no-graders-selected case, which returns an empty item.
                                 message.reply("success");
                             })
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process grader update filter event", err);
                                 // For a farm ID 7 that is not found, the caller receives code 500
                                 // with "GraderUpdateFilter - Cannot find farm with ID: 7". invoke
                                 // only observes, so the returned Uni stays failed.
                                 message.fail(500, "GraderUpdateFilter - " + err.getMessage());
                             });
    }

    /**
     * Processes the update of grader filter configurations for selected graders.
     * <p>
     * This method retrieves the appropriate grader configuration based on the farm ID and packing shed ID,
     * then sends the filter configuration update to each selected grader through the appropriate COM port.
     * </p>
     *
     * @param session The Hibernate reactive session for database operations
     * @param message The UWE server message containing the grader filter update parameters
     * @return A Uni containing void that completes when the update operation is finished, or fails with an
     *         IllegalStateException if the farm or packing shed cannot be found
     */
    private Uni<Void> processGraderUpdateFilterEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing grader update filter event with session: {}", session.hashCode());

        // Each nested chain needs the value from the step before: the enterprise found by the
        // application name, then the "GraderSystem" system and token, then the farm looked up with
        // that system and token. A failure at any step skips the rest.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                           .chain(iSystem -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                                                                   .chain(iSystemToken -> farmService.getFarm(session, message.getFarmId(), iSystem, iSystemToken)
                                                                                                                                                     .chain(farm -> {
                                                                                                                                                         // A missing farm is turned into a failed Uni rather
                                                                                                                                                         // than an empty one, so the transaction rolls back
                                                                                                                                                         // and the bus message is failed.
                                                                                                                                                         if (farm == null) {
                                                                                                                                                             log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
                                                                                                                                                         }
                                                                                                                                                         // The shed is looked up on the loaded farm by the
                                                                                                                                                         // message's packing shed ID; a null here fails the
                                                                                                                                                         // event the same way as a missing farm.
                                                                                                                                                         PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                                                                                                                         if (packingShed == null) {
                                                                                                                                                             log.error("❌ PackingShed not found for ID: {}", message.getPackshedId());
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .failure(new IllegalStateException("Cannot find packingShed with ID: " + message.getPackshedId()));
                                                                                                                                                         }

                                                                                                                                                         // The selection comes from getSelectedGraders in
                                                                                                                                                         // DefaultGraderSelectListener. An empty list ends
                                                                                                                                                         // with an empty item, so the caller still gets
                                                                                                                                                         // "success" while nothing is sent or published.
                                                                                                                                                         List<GraderDTO> graders = getSelectedGraders(message);

                                                                                                                                                         if (graders.isEmpty()) {
                                                                                                                                                             log.warn("⚠️ No graders selected for update");
                                                                                                                                                             return Uni.createFrom()
                                                                                                                                                                       .voidItem();
                                                                                                                                                         }

                                                                                                                                                         // Group per-COM port
                                                                                                                                                         Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                                                                                                         // Both maps are TreeMaps keyed by COM port, so the
                                                                                                                                                         // sender setup and the queued groups run in
                                                                                                                                                         // ascending port order.
                                                                                                                                                         java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                                                                                                                                         for (GraderDTO grader : graders) {
                                                                                                                                                             // Disabled graders are skipped before any lookup, so
                                                                                                                                                             // they get no message, no config entry and no
                                                                                                                                                             // published update.
                                                                                                                                                             if (!grader.isEnabled()) {
                                                                                                                                                                 log.info("⚠️ Grader is disabled, skipping update for grader: {}", grader.getGraderNumber());
                                                                                                                                                                 continue;
                                                                                                                                                             }

                                                                                                                                                             // The packing shed's grader-to-server map picks the
                                                                                                                                                             // server, and the server's connection gives the COM
                                                                                                                                                             // port that keys both maps for this grader.
                                                                                                                                                             Integer serverNumber = packingShed.getGradersServerLocation()
                                                                                                                                                                                               .get(grader.getGraderNumber());
                                                                                                                                                             Server server = packingShed.getServer(serverNumber);
                                                                                                                                                             int comPort = server.getConnection()
                                                                                                                                                                                 .getComPort();

                                                                                                                                                             UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                                                                                                                             // Each put replaces the port's earlier config, so
                                                                                                                                                             // the last enabled grader on a shared port sets it.
                                                                                                                                                             // For example, servers with retry 4 and then no
                                                                                                                                                             // properties on port 3 leave Config(2, 3000, 5000)
                                                                                                                                                             // for that port.
                                                                                                                                                             try {
                                                                                                                                                                 int retry = properties != null && properties.getGeneralMessageRetry() != null
                                                                                                                                                                         ? properties.getGeneralMessageRetry()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 2;
                                                                                                                                                                 // Delay and timeout are taken through intValue and
                                                                                                                                                                 // widened to long. With a delay of 1500 and no
                                                                                                                                                                 // timeout set, the port gets delayMs 1500 and
                                                                                                                                                                 // timeoutMs 5000.
                                                                                                                                                                 long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                                                                                                                                                         ? properties.getGeneralMessageDelay()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 3000L;
                                                                                                                                                                 // A server whose timeout is null gets 5000 ms even
                                                                                                                                                                 // when its retry and delay are set.
                                                                                                                                                                 long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                                                                                                                                                         ? properties.getGeneralMessageTimeout()
                                                                                                                                                                                     .intValue()
                                                                                                                                                                         : 5000L;
                                                                                                                                                                 perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                                                                                                                                             } catch (Throwable t) {
                                                                                                                                                                 // Whether the try stores a config or this fallback
                                                                                                                                                                 // runs, the port has an entry afterwards, which the
                                                                                                                                                                 // get below depends on. An entry stored by an
                                                                                                                                                                 // earlier grader is kept here rather than replaced
                                                                                                                                                                 // by defaults.
                                                                                                                                                                 perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                                                                                                                             }

                                                                                                                                                             // Built from the values the config block chose, so a
                                                                                                                                                             // server with no properties gets its port's defaults.
                                                                                                                                                             // The retry value fills two parameters.
                                                                                                                                                             Config config = perPortConfigs.get(comPort);
                                                                                                                                                             // For example, a port config of retry 4, delay 1500
                                                                                                                                                             // and timeout 5000 gives SetWeightFilter(1500, 4,
                                                                                                                                                             // 5000, 4, port, server number).
                                                                                                                                                             SetWeightFilter cs = new SetWeightFilter(config.delayMs(),
                                                                                                                                                                                                      config.retry(),
                                                                                                                                                                                                      config.timeoutMs(),
                                                                                                                                                                                                      config.retry(),
                                                                                                                                                                                                      comPort,
                                                                                                                                                                                                      server.getServerNumber());
                                                                                                                                                             // The "filter" entry must print as a plain integer:
                                                                                                                                                             // 3 or "3" give 3, while "3.5" or a missing entry
                                                                                                                                                             // throw. The chain turns that into a failed event
                                                                                                                                                             // with a 500 reply.
                                                                                                                                                             cs.setFilterSetting(Integer.valueOf(message.getData()
                                                                                                                                                                                                        .get("filter")
                                                                                                                                                                                                        .toString()));
                                                                                                                                                             cs.setGraderNumber(grader.getGraderNumber());
                                                                                                                                                             cs.generateMessage();
                                                                                                                                                             // Each published update carries the grader number
                                                                                                                                                             // and the requested "filter" value, under the key
                                                                                                                                                             // "updateFilter". It is published once the grader's
                                                                                                                                                             // message is built, so a grader whose server or filter
                                                                                                                                                             // value fails announces nothing.
                                                                                                                                                             FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                                                                                                                                                             // The action wraps the incoming message and is
                                                                                                                                                             // marked UpdateGraderAction, the same action type
                                                                                                                                                             // the display listener publishes.
                                                                                                                                                             fia.setFarmAction(FarmAction.UpdateGraderAction);
                                                                                                                                                             fia.getServerMessage()
                                                                                                                                                                .getData().put("graderNumber", grader.getGraderNumber());
                                                                                                                                                             // This stores the object taken from the request, not
                                                                                                                                                             // the parsed Integer, so a string "3" in the request
                                                                                                                                                             // is published as the string "3".
                                                                                                                                                             fia.getServerMessage()
                                                                                                                                                                .getData().put("updateFilter", message.getData()
                                                                                                                                                                                                      .get("filter"));
                                                                                                                                                             // Publishing happens inside the transaction lambda
                                                                                                                                                             // and before queueing, so a later enqueue failure or
                                                                                                                                                             // rollback does not withdraw updates already
                                                                                                                                                             // published.
                                                                                                                                                             farmUpdatePublisher.publish(fia);

                                                                                                                                                             // computeIfAbsent creates the port's list on first
                                                                                                                                                             // use. Graders are added in selection order, so each
                                                                                                                                                             // port's group keeps that order.
                                                                                                                                                             comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                                                                                                                                                            .add(cs);
                                                                                                                                                             log.info("✅ Added filter update task for grader: {}", grader.getGraderNumber());
                                                                                                                                                         }

                                                                                                                                                         // Enqueue to central sender grouped per COM port
                                                                                                                                                         try {

                                                                                                                                                             // The return value is discarded; the call is made
                                                                                                                                                             // for each port that got a config, ahead of the
                                                                                                                                                             // enqueue.
                                                                                                                                                             for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                                                                                                                                 MultiTimedComPortSender.getInstance()
                                                                                                                                                                                        .getOrCreateSender(e.getKey(), e.getValue());
                                                                                                                                                             }
                                                                                                                                                             // A fixed default config is passed to
                                                                                                                                                             // enqueueGroupsWithName alongside the groups, equal
                                                                                                                                                             // to the fallback values used per port.
                                                                                                                                                             Config baseConfig = new Config(2, 3000L, 5000L);

                                                                                                                                                             // All ports' groups go in one call under the name
                                                                                                                                                             // "Update Grader Filter". The map may be empty when
                                                                                                                                                             // every selected grader was disabled, and it is
                                                                                                                                                             // still passed.
                                                                                                                                                             MultiTimedComPortSender.getInstance()
                                                                                                                                                                                    .enqueueGroupsWithName("Update Grader Filter", comMessageSpecs, baseConfig);
                                                                                                                                                             log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                                                                                                                         } catch (Throwable t) {
                                                                                                                                                             log.error("❌ Failed to enqueue update grader filter groups", t);
                                                                                                                                                             // Unlike the display listener, an enqueue error
                                                                                                                                                             // becomes a failed Uni, so the transaction rolls
                                                                                                                                                             // back and the caller gets a 500 reply.
                                                                                                                                                             return Uni.createFrom().failure(t);
                                                                                                                                                         }

                                                                                                                                                         // Reached after the groups are queued; the handler
                                                                                                                                                         // sends the "success" reply once the transaction
                                                                                                                                                         // commits.
                                                                                                                                                         return Uni.createFrom()
                                                                                                                                                                   .voidItem();
                                                                                                                                                     }))));

    }

}
