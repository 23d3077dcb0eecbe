/*
 * Handles "GraderUpdateDisplay" event bus messages by loading the farm and packing shed inside a
 * reactive database transaction and turning the requested "display" value into a
 * stats-display-mode message for each enabled selected grader. Messages are grouped by the COM
 * port of the server each grader is mapped to. A sender is set up per port with that port's retry,
 * delay and timeout, and the groups are queued on the shared sender under one name. Before a
 * grader's message is built, a farm update naming it is published. Missing IDs or records end
 * quietly with a "success" reply, and other failures answer the bus with code 500.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.SetStatsDisplayMode;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Vertx Event Bus listener to handle grader display mode updates
 * <p>
 *     Receives messages to change the stats display mode of the selected graders and sends the update to them
 */
@Log4j2
public class UpdateGraderDisplayListener extends DefaultGraderSelectListener
{

    /**
     * Publisher for farm update actions, injected by Guice under the name "FarmUpdate"; each
     * enabled grader the loop reaches gets one action published through it.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Handles grader update display events from the Vert.x event bus.
     * <p>
     * This method processes incoming messages to update grader display configurations
     * by delegating to processUpdateDisplay within a database transaction.
     * </p>
     *
     * @param message The incoming UWE server message containing update display configuration
     * @return A Uni containing void that completes when processing is finished
     */
    @VertxEventDefinition("GraderUpdateDisplay")
    public Uni<Void> handleGraderUpdateDisplay(Message<UWEServerMessage> message) {
        log.info("🔔 Grader update display event received");
        // The session factory is looked up from the Guice context on every event rather than
        // injected; withTransaction commits when the returned Uni completes and rolls back if it
        // fails.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processUpdateDisplay(session, serverMessage);
        }).onItem().invoke(() -> {
            log.trace("✅ Successfully processed grader update display event");
            // The reply is sent as a side effect once the transaction finishes. The early returns
            // for missing IDs, farm, shed or graders also end up here, so those cases answer
            // "success" too.
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process grader update display event", err);
            // invoke only observes the failure, so the caller gets code 500 with
            // "GraderUpdateDisplay - " followed by the error text, and the returned Uni still
            // fails.
            message.fail(500, "GraderUpdateDisplay - " + err.getMessage());
        });
    }

    /**
     * Processes the update display configuration for a grader.
     * <p>
     * This method retrieves the appropriate grader configuration based on the farm ID and packing shed ID,
     * then sends the display configuration update to the selected graders through the appropriate COM port.
     * Missing IDs, farm or packing shed end the processing without an error.
     * </p>
     *
     * @param session The Hibernate reactive session for database operations
     * @param message The UWE server message containing the update display configuration parameters
     * @return A Uni containing void that completes when the update display operation is finished
     */
    private Uni<Void> processUpdateDisplay(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing update display for session: {}", session.hashCode());

        // Both IDs are checked before any database work; a missing one returns an empty completed
        // Uni, so the transaction commits with nothing done.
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

        // Unlike the filter and style listeners, the farm is looked up with a null system and an
        // empty token array, without first resolving the enterprise.
        return farmService.getFarm(session, message.getFarmId(),
                                   null, new UUID[0])
                          .chain(farm -> {
                              // A missing farm or shed is treated as a no-op rather than a
                              // failure, whereas the other two listeners fail with
                              // IllegalStateException.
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
                              // processMessage runs on the incoming message before
                              // getSelectedGraders reads the selection; both come from
                              // DefaultGraderSelectListener.
                              processMessage(message);
                              List<GraderDTO> graders = getSelectedGraders(message);

                              if (graders.isEmpty()) {
                                  log.warn("⚠️ No graders selected, cannot process message");
                                  return Uni.createFrom()
                                            .voidItem();
                              }

                              log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                              // Group per-COM port
                              Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                              // Both maps are TreeMaps keyed by COM port, so ports are visited in
                              // ascending order when senders are created and groups are queued.
                              java.util.Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                              for (GraderDTO grader : graders) {
                                  if (!grader.isEnabled()) {
                                      log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                      continue;
                                  }
                                  // The action is published here, ahead of the server lookup and
                                  // message build, so a grader whose lookup or "display" value
                                  // later throws has already been announced.
                                  FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                                  fia.setFarmAction(FarmAction.UpdateGraderAction);
                                  fia.getServerMessage().getData().put("graderNumber", grader.getGraderNumber());
                                  farmUpdatePublisher.publish(fia);
                                  log.debug("📤 Published farm update for grader: {}", grader.getGraderNumber());
                                  // The packing shed's grader-to-server map picks the server, and
                                  // that server's connection supplies the COM port that groups
                                  // this grader's message.
                                  Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                  Server server = packingShed.getServer(serverNumber);
                                  int comPort = server.getConnection()
                                                      .getComPort();

                                  UWEGraderConnectionProperties<?> properties = server.getProperties();
                                  // Each put replaces the port's config, so the last enabled
                                  // grader on a shared port decides it. For example, servers
                                  // giving retry 4 and then no retry on port 3 leave retry 2.
                                  // Absent properties give Config(2, 3000, 5000).
                                  try {
                                      // Configure per-port send parameters
                                      int retry = properties != null && properties.getGeneralMessageRetry() != null
                                              ? properties.getGeneralMessageRetry()
                                                          .intValue()
                                              : 2;
                                      long delayMs = properties != null && properties.getGeneralMessageDelay() != null
                                              ? properties.getGeneralMessageDelay()
                                                          .intValue()
                                              : 3000L;
                                      long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null
                                              ? properties.getGeneralMessageTimeout()
                                                          .intValue()
                                              : 5000L;
                                      perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                  } catch (Throwable t) {
                                      // If reading the properties throws, putIfAbsent keeps any
                                      // config an earlier grader already stored for the port, and
                                      // only otherwise stores the defaults.
                                      perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                  }
                                  // Takes delay, retry, timeout and retry again straight from the
                                  // server's properties, plus the COM port and server number.
                                  SetStatsDisplayMode cs = new SetStatsDisplayMode(properties.getGeneralMessageDelay(),
                                                                                   properties.getGeneralMessageRetry(),
                                                                                   properties.getGeneralMessageTimeout(),
                                                                                   properties.getGeneralMessageRetry(),
                                                                                   comPort,
                                                                                   server.getServerNumber());
                                  // The "display" entry must print as a plain integer: 2 or "2"
                                  // yield 2, while "2.5" throws NumberFormatException, which the
                                  // chain turns into a failed event.
                                  cs.setStatMode(Integer.valueOf(message.getData()
                                                                        .get("display")
                                                                        .toString()));
                                  cs.setGraderNumber(grader.getGraderNumber());
                                  cs.generateMessage();

                                  // Add to appropriate COM port group
                                  comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                                 .add(cs);
                                  log.debug("➕ Added update display task for grader: {}", grader.getGraderNumber());
                              }

                              // Enqueue to central sender grouped per COM port
                              try {

                                  // The result is discarded; the call is made for every port that
                                  // received a config, in ascending order, before anything is
                                  // queued.
                                  for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                      MultiTimedComPortSender.getInstance()
                                                             .getOrCreateSender(e.getKey(), e.getValue());
                                  }
                                  // A fixed default config is handed to enqueueGroupsWithName with
                                  // the groups; it matches the fallback values used per port
                                  // above.
                                  Config baseConfig = new Config(2, 3000L, 5000L);

                                  MultiTimedComPortSender.getInstance()
                                                         .enqueueGroupsWithName("Update Grader Display", comMessageSpecs, baseConfig);
                                  log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                              } catch (Throwable t) {
                                  // Enqueue errors are only logged here, so the Uni below still
                                  // completes and the caller is told "success".
                                  log.error("❌ Failed to enqueue update display groups", t);
                              }

                              log.trace("✅ Successfully processed update display task");
                              // The onFailure handler below only logs, so failures from the farm
                              // lookup or the loop still reach the transaction and the reply.
                              return Uni.createFrom()
                                        .voidItem();
                          })
                          .onFailure()
                          .invoke(err -> log.error("❌ Error processing update display: {}", err.getMessage(), err));
    }
}
