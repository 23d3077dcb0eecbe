package za.co.seltavia.web.server.packingsheds;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;
import lombok.val;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;

/**
 * Listener for Create Packing Shed events.
 * <p>
 * This class handles the {@code CreatePackingShed} event, which is triggered when
 * a new packing shed needs to be created. It builds a new PackingShed and publishes
 * a farm update action that adds the packing shed to the farm.
 * <p>
 * Key features:
 * <ul>
 *   <li>Subscribes to {@code CreatePackingShed} events</li>
 *   <li>Retrieves farm information from the database</li>
 *   <li>Creates a new PackingShed</li>
 *   <li>Publishes a {@code FarmUpdate} event to add the packing shed</li>
 * </ul>
 */
@Log4j2
public class CreatePackingShedListener extends DefaultWebServerListener
{
    /**
     * The actual shed creation happens downstream; this listener only publishes an add-shed action
     * to FarmUpdate.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
    @Inject
    private IFarmService<?> farmService;
    /**
     * Handles Create Packing Shed events from the event bus.
     * <p>
     * This method is annotated with {@code @VertxEventDefinition("CreatePackingShed")}
     * which ensures it's called when a CreatePackingShed event is published to the event bus.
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
     * @see #processCreatePackingShed(Mutiny.Session, UWEServerMessage)
     */
    @VertxEventDefinition("CreatePackingShed")
    public Uni<Void> handleCreatePackingShed(Message<UWEServerMessage> msg)
    {
        log.info("🔔 Create packing shed event received");
        val sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The transaction only covers reading the farm; the shed is not persisted here, so a
        // rollback cannot undo the published update.
        return sessionFactory.withTransaction(session -> {
                                 UWEServerMessage serverMessage = msg.body();
                                 log.debug("🏛️ Processing create packing shed with session: {}",
                                         session.hashCode());
                                 return processCreatePackingShed(session, serverMessage);
                             })
                             .onItem()
                             .invoke(() -> {
                                 log.info("✅ Successfully processed create packing shed event");
                                 msg.reply("success");
                             })
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process create packing shed event",
                                         err);
                                 msg.fail(500,
                                         "CreatePackingShed - " + err.getMessage());
                             });
    }

    /**
     * Processes the create packing shed event with the given database session.
     * <p>
     * This method:
     * <ol>
     *   <li>Logs the session hash code for debugging</li>
     *   <li>Extracts the packingShedName from the event data</li>
     *   <li>Retrieves the corresponding farm from the database</li>
     *   <li>Creates a new system PackingShed with the provided name</li>
     *   <li>Publishes a farm update action that adds the packing shed to the farm</li>
     *   <li>Returns a Uni that completes when processing is done</li>
     * </ol>
     * <p>
     * If the farm is not found or serialization fails, it is logged and the returned Uni is failed.
     *
     * @param session      The Mutiny.Session to use for database operations
     * @param eventMesage  The UWEServerMessage containing the event data
     * @return A Uni that completes when processing is done
     */
    private Uni<Void> processCreatePackingShed(Mutiny.Session session, UWEServerMessage eventMesage)
    {
        log.debug("📋 Processing create packing shed event with session: {}",
                session.hashCode());

        // Extract data from the event
        var datas = eventMesage.getData();
        // A missing name throws before the Uni is built, which fails the transaction and the
        // sender's message.
        var packingShedName = datas.get("packingShedName")
                                   .toString();

        // Retrieve the farm from the database and add the new packing shed
        return farmService.getFarm(session, eventMesage.getFarmId(),null)
                          .chain(farm -> {
                              // With no farm nothing is published and the sender receives a 500
                              // with the message "Farm not found".
                              if (farm == null)
                              {
                                  log.error("❌ Farm not found for ID: {}",
                                          eventMesage.getFarmId());
                                  return Uni.createFrom()
                                            .failure(new IllegalStateException("Farm not found"));
                              }


                              // Propagate a consistent packshedId for downstream events
                              var shedId = eventMesage.getPackshedId() != null ? eventMesage.getPackshedId() : UUID.randomUUID();


                              var packingShed = new PackingShed()
                                      .setId(shedId)
                                      .setName(packingShedName)
                                      .setSystem(true); // Mark as system packing shed

                              // Writing the chosen ID back onto the request means the FarmUpdate
                              // action, built from this message, carries the same shed ID as the
                              // serialised shed, and so can later events that reuse it.
                              eventMesage.setPackshedId(shedId);


                              try
                              {

                                  // The shed is sent as a JSON string property rather than an
                                  // object, so the receiver must deserialise it with a compatible
                                  // mapper.
                                  var fia = new FarmIdentifiableAction<PackingShed>(eventMesage).setFarmAction(FarmAction.AddPackingShedAction);
                                  fia.addProperty("packshed",IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                          .writeValueAsString(packingShed));
                                  log.debug("📤 Publishing farm update for packing shed: {}",
                                          packingShedName);
                                  // Publish farm update event
                                  farmUpdatePublisher.publish(fia);

                                  log.info("✅ Successfully processed create packing shed: {}",
                                          packingShedName);
                                  return Uni.createFrom()
                                            .voidItem();
                              }
                              catch (JsonProcessingException e)
                              {
                                  log.error("❌ Error serializing packing shed to JSON",
                                          e);
                                  return Uni.createFrom()
                                            .failure(e);
                              }
                          });
    }
}
