package za.co.seltavia.web.server.monitors;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;
import lombok.val;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;

/**
 * Listener for starting all monitor dashboards for a farm.
 * <p>
 * This class handles the {@code StartAllMonitorsEventListener} event, which is triggered when
 * a request is made to start monitor dashboards for all monitors of the system farm's packing shed.
 * The listener sends individual {@code StartDashboardListener} events to start a dashboard for each monitor.
 * <p>
 * Key features:
 * <ul>
 *   <li>Subscribes to {@code StartAllMonitorsEventListener} events</li>
 *   <li>Retrieves the monitors list for a farm</li>
 *   <li>For each local monitor with slides, sends a {@code StartDashboardListener} event through the event bus</li>
 *   <li>Includes all necessary monitor information in each event</li>
 * </ul>
 */
@Log4j2
public class StartAllMonitorsListener extends DefaultWebServerListener
{
    /**
     * Each qualifying monitor produces one message on this publisher, so one incoming event can
     * fan out to many dashboard starts.
     */
    @Inject
    @Named("StartDashboardListener")
    private VertxEventPublisher<UWEServerMessage> startDashboardListenerPublisher;

    /**
     * Handles start all monitors events from the event bus.
     * <p>
     * This method is annotated with {@code @VertxEventDefinition("StartAllMonitorsEventListener")}
     * which ensures it's called when a StartAllMonitorsEventListener event is published to the event bus.
     * <p>
     * When an event is received, this method:
     * <ol>
     *   <li>Logs the event reception</li>
     *   <li>Gets a SessionFactory from the Guice context for database access</li>
     *   <li>Processes the event within a transaction</li>
     *   <li>Returns a Uni that completes when processing is done</li>
     *   <li>On success, logs success and replies to the original message</li>
     *   <li>On failure, logs the error and fails the original message</li>
     * </ol>
     *
     * @param msg The message carrying the UWEServerMessage with the event data
     * @return A Uni that completes when the event processing is done
     * @see VertxEventDefinition
     * @see #processStartAllMonitorsEvent(Mutiny.Session, UWEServerMessage)
     */
    @VertxEventDefinition("StartAllMonitorsEventListener")
    public Uni<Void> handleStartAllMonitorsEventListener(Message<UWEServerMessage> msg)
    {
        log.info("🔔 Received start all monitors event");
        val sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The farm and packing shed are read in a transaction; any failed Uni returned below rolls
        // it back and fails the sender's message with code 500.
        return sessionFactory.withTransaction(session -> {
                                 return processStartAllMonitorsEvent(session, msg.body());
                             })
                             .onItem()
                             .invoke(() -> {
                                 log.info("✅ Successfully processed start all monitors event");
                                 msg.reply("success");
                             })
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process start all monitors event",
                                         err);
                                 msg.fail(500,
                                         "StartAllMonitorsEventListener - " + err.getMessage());
                             });
    }

    /**
     * Processes the start all monitors event with the given database session.
     * <p>
     * This method:
     * <ol>
     *   <li>Logs the session hash code for debugging</li>
     *   <li>Uses the system farm ID</li>
     *   <li>Gets the farm and its system PackingShed entity</li>
     *   <li>Gets the MonitorsList from the PackingShed</li>
     *   <li>For each local monitor with slides in the list:
     *     <ul>
     *       <li>Creates a new UWEServerMessage for the StartDashboardListener event</li>
     *       <li>Sets the farmId and packshedId</li>
     *       <li>Copies the monitor data into the event data</li>
     *       <li>Publishes the event to the event bus</li>
     *     </ul>
     *   </li>
     *   <li>Returns a Uni that completes when all events have been published</li>
     * </ol>
     * <p>
     * If the farm or packing shed cannot be found, it is logged and the returned Uni is failed.
     *
     * @param session      The Mutiny.Session to use for database operations
     * @param eventMessage The UWEServerMessage containing the event data
     * @return A Uni that completes when the processing is done
     */
    private Uni<Void> processStartAllMonitorsEvent(Mutiny.Session session, UWEServerMessage eventMessage)
    {
        log.debug("📋 Processing start all monitors event with session: {}",
                session.hashCode());


        // The farm always comes from the system farm ID, never from the incoming message, so the
        // message's farm ID has no effect here.
        var farmId = this.getSystemFarmId();
        if (farmId == null)
        {
            log.debug("⚠️ Farm ID is null, using system farm ID");
            farmId = this.getSystemFarmId();
        }
        // Lambdas below need an effectively final copy of the farm ID.
        final var finalFarmId = farmId;
        // Get the farm and its system packing shed
        return farmService.getFarm(session, finalFarmId, null, (UUID[]) null)
                          .onItem()
                          .transformToUni(farm -> {
                              if (farm == null)
                              {
                                  log.error("❌ Farm not found for ID: {}",
                                          finalFarmId);
                                  return Uni.createFrom()
                                            .failure(new IllegalStateException("Cannot find farm with ID: " + finalFarmId));
                              }

                              var packingShed = farm.getSystemPackingShed();
                              if (packingShed == null)
                              {
                                  // The log and error quote the message's packshed ID even though
                                  // the shed looked up is the farm's system shed, so the ID shown
                                  // may not match what was searched.
                                  log.error("❌ PackingShed not found for ID: {}",
                                          eventMessage.getPackshedId());
                                  return Uni.createFrom()
                                            .failure(new IllegalStateException("Cannot find packingShed with ID: " + eventMessage.getPackshedId()));
                              }

                              var monitorsList = packingShed.getMonitors();
                              // A null list, null inner list or empty list all complete normally;
                              // only the missing farm or shed counts as a failure.
                              if (monitorsList == null || monitorsList.getMonitors() == null ||
                                      monitorsList.getMonitors()
                                                  .isEmpty())
                              {
                                  log.warn("⚠️ No monitors are defined for packing shed: {}",
                                          packingShed.getName());
                                  return Uni.createFrom()
                                            .voidItem(); // Nothing to do
                              }

                              // Process each monitor in the list
                              for (var monitor : monitorsList.getMonitors())
                              {
                                  // Skip remote monitors
                                  if (monitor.getRemote() != null && monitor.getRemote())
                                  {
                                      // Only a remote flag set to true skips the monitor; a null
                                      // flag is treated as local.
                                      continue;
                                  }


                                  // A monitor with no slides gets no dashboard; the slideshow is
                                  // assumed non-null here.
                                  if (monitor.getSlideshow()
                                             .isEmpty())
                                  {
                                      log.debug("⚠️ Ignoring monitor dashboard - {} / No Slides",
                                              monitor.getMonitorName());
                                      continue;
                                  }
                                  // Log the dashboard start
                                  log.info("🖥️ Starting monitor dashboard - {}",
                                          monitor.getMonitorName());

                                  // Create a new message for the StartDashboardListener event
                                  var message = new UWEServerMessage();
                                  // Routing fields absent on the new message are copied from the
                                  // request, then farm and shed IDs are set explicitly from the
                                  // loaded entities.
                                  UweServerMessagePropagation.populate(eventMessage,
                                          message, PropagationPolicy.SET_IF_ABSENT);
                                  message.setSuccess(true);
                                  message.setData(new HashMap<>());
                                  message.setFarmId(farm.getId());
                                  message.setPackshedId(packingShed.getId());

                                  // Add monitor information to the event data
                                  message.getData()
                                         .put("monitor", writeValueAsString(monitor));
                                  // Number and start X position travel alongside the serialised
                                  // monitor so the receiver can place a dashboard without parsing
                                  // the JSON; the position is truncated to an int.
                                  message.getData()
                                         .put("monitorNumber", monitor.getMonitorNumber());
                                  message.getData()
                                         .put("monitorStartPosition", monitor.getMonitorStartXPosition().intValue());

                                  // Publish the event to start the dashboard
                                  startDashboardListenerPublisher.publish(message);
                              }

                              // Reached even if every monitor was skipped, so success does not
                              // mean any dashboard was started.
                              log.info("✅ Started all monitor dashboards for packing shed: {}",
                                      packingShed.getName());
                              return Uni.createFrom()
                                        .voidItem();
                          });
    }
}
