package za.co.seltavia.web.server.monitors;

import com.fasterxml.jackson.core.JsonProcessingException;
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

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;

/**
 * Listener for monitors list data fetch events.
 * <p>
 * This class handles the {@code MonitorsListDataFetch} event. It retrieves the monitors
 * data from the farm's system PackingShed entity and broadcasts it to connected web clients.
 * <p>
 * Key features:
 * <ul>
 *   <li>Subscribes to {@code MonitorsListDataFetch} events</li>
 *   <li>Retrieves the farm using the farmId from the event and takes its system PackingShed</li>
 *   <li>Extracts the monitors list from the PackingShed entity</li>
 *   <li>Broadcasts monitors data to connected web clients via the DataToWebClient event bus</li>
 * </ul>
 */
@Log4j2
public class MonitorsListListener extends DefaultWebServerListener
{
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;
    /**
     * Handles monitors list data fetch events.
     * <p>
     * This method is annotated with {@code @VertxEventDefinition("MonitorsListDataFetch")}
     * which ensures it's called when a MonitorsListDataFetch event is published to the event bus.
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
     * @param msg The message carrying the UWEServerMessage to process
     * @return A Uni that completes when the event processing is done
     * @see VertxEventDefinition
     * @see #processMonitorsListDataFetchEvent(Mutiny.Session, UWEServerMessage)
     */
    @VertxEventDefinition("MonitorsListDataFetch")
    public Uni<Void> handleMonitorsListDataFetch(Message<UWEServerMessage> msg)
    {
        log.info("🔔 Received monitors list data fetch event");
        val sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The whole lookup and publish run inside one transaction; a failed Uni from the
        // processing step rolls it back and reaches the onFailure branch below, so every error
        // path must return a failed Uni rather than throw outside it.
        return sessionFactory.withTransaction(session -> processMonitorsListDataFetchEvent(session, msg.body()))
                             .onItem()
                             .invoke(() -> {
                                 log.info("✅ Successfully processed monitors list data fetch event");
                                 // The reply is sent only after the transaction completes, so a
                                 // requester waiting on this reply sees success only once the data
                                 // has been published.
                                 msg.reply("success");
                             })
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process monitors list data fetch event",
                                         err);
                                 // Failures are reported to the sender with code 500 and the
                                 // cause's message, prefixed with the event name so the source can
                                 // be told apart in a shared error log.
                                 msg.fail(500,
                                         "MonitorsListDataFetch - " + err.getMessage());
                             });
    }


    @Override
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
    {
        log.info("🔔 Received monitors list data fetch event (non-reactive method)");
        // This listener is driven only through the annotated handler; calling the base entry point
        // always throws, so any caller still using consume must be moved to the event bus.
        throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleMonitorsListDataFetch instead.");
    }

    /**
     * Processes a monitors list data fetch event with the given database session.
     * <p>
     * This method:
     * <ol>
     *   <li>Logs the session hash code for debugging</li>
     *   <li>Extracts the farmId from the event</li>
     *   <li>Finds the farm and its system PackingShed entity</li>
     *   <li>Extracts the monitors list from the PackingShed entity</li>
     *   <li>Prepares a UWEServerMessage with monitors data</li>
     *   <li>Broadcasts the monitors data to connected web clients via the DataToWebClient event bus</li>
     *   <li>Returns a Uni that completes when processing is done</li>
     * </ol>
     * <p>
     * If any error occurs during processing, it is logged and the returned Uni is failed.
     *
     * @param session The Mutiny.Session to use for database operations
     * @param message The UWEServerMessage containing the monitors list data to process
     * @return A Uni that completes when the processing is done
     */
    private Uni<Void> processMonitorsListDataFetchEvent(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("📋 Processing monitors list data fetch event with session: {}",
                session.hashCode());
        
        var farmId = message.getFarmId();
        // A missing farm ID fails fast before any database call, which also rolls back the
        // surrounding transaction without work done.
        if (farmId == null)
        {
            log.error("❌ Farm ID is null");
            return Uni.createFrom()
                      .failure(new IllegalArgumentException("Farm ID cannot be null"));
        }

        // Null filters and a null UUID array are passed so the lookup is by farm ID alone; the
        // cast picks the varargs overload.
        return farmService.getFarm(session, message.getFarmId(), null, (UUID[]) null)
                          .onItem()
                          .transformToUni(farm -> {
                              // Both the missing farm and the missing system packing shed end as
                              // failed Unis, so the sender receives a 500 instead of an empty
                              // list.
                              if (farm == null)
                              {
                                  log.error("❌ Farm not found for ID: {}",
                                          message.getFarmId());
                                  return Uni.createFrom()
                                            .failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
                              }
                              var packingShed = farm.getSystemPackingShed();
                              if (packingShed == null)
                              {
                                  log.error("❌ PackingShed not found for farm: {}",
                                          farm.getName());
                                  return Uni.createFrom()
                                            .failure(new IllegalStateException("Cannot find system packing shed for farm: " + farm.getName()));
                              }

                              // Extract the monitors list from the PackingShed entity
                              var monitorsList = packingShed.getMonitors();
                              try
                              {
                                  // Prepare data for web clients
                                  message.setSuccess(true);
                                  // The data map is replaced, not merged, so any payload the
                                  // request carried is discarded before the reply payload is
                                  // built.
                                  message.setData(new HashMap<>());
                                  // A socket ID is added only for single-client replies; group
                                  // sends leave it out so the publisher targets the group instead
                                  // of one socket.
                                  if (!message.isSendToGroup())
                                  {
                                      message.getData().put("socketId", message.getSocketId());
                                  }
                                  message.getData()
                                         .put("listener-name", UWEWebSocketGroups.MonitorsListWebUpdates.toString());
                                  var listDTOS = TypeMappings.INSTANCE.toMonitorsListDTO(monitorsList.getMonitors());
                                  message.getData().put("data", listDTOS);

                                  // Publish the data to the web client listeners
                                  dataToWebClientPublisher.publish(message);
                                  log.info("✅ Published monitors list data to web client");

                                  // Publishing is fire-and-forget; completion here does not mean
                                  // any client received the data.
                                  return Uni.createFrom()
                                            .voidItem();
                              }
                              catch (Exception e)
                              {
                                  log.error("❌ Error processing monitors list data",
                                          e);
                                  return Uni.createFrom()
                                            .failure(e);
                              }
                          });
    }
}
