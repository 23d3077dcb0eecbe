/*
 * Handles the "SetSystemPackingShed" event-bus event. Inside a Hibernate Reactive transaction it
 * loads the farm, finds the requested shed, flags it as the system shed and clears the system flag
 * on every other shed that had it. The handler passes control to processSetSystemPackingShed, and
 * the Uni that method returns decides whether the event-bus message is replied to with "success"
 * or failed with code 500. Each change is announced on the FarmUpdate publisher as a
 * FarmIdentifiableAction with an isSystem property. The target shed gets true and each demoted
 * shed gets false, all published from inside the transaction callback.
 */
package za.co.seltavia.web.server.packingsheds;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;

/**
 * Web Server listener for setting the system packing shed.
 * Handles UWEServerMessage events for setting the default/system packing shed.
 */
@Log4j2
public class SetSystemPackingShedListener extends DefaultWebServerListener {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Handles set system packing shed events.
     *
     * @param message the message containing UWEServerMessage
     * @return Uni of Void indicating completion
     */
    @VertxEventDefinition("SetSystemPackingShed")
    public Uni<Void> handleSetSystemPackingShed(Message<UWEServerMessage> message) {
        // The body is read once, outside the transaction, so the log line and the transaction
        // lambda both use the same message.
        UWEServerMessage serverMessage = message.body();
        log.info("🔔 Set system packing shed event received for farm: {}, packing shed: {}",
                serverMessage.getFarmId(), serverMessage.getPackshedId());

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The reply or fail runs only after withTransaction settles. A failure from any stage,
        // including a missing farm or shed, reaches onFailure, and the caller then gets code 500
        // with text such as "SetSystemPackingShed - Farm not found".
        return sessionFactory.withTransaction(session ->
                        processSetSystemPackingShed(session, serverMessage))
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed set system packing shed event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process set system packing shed event", err);
                    message.fail(500, "SetSystemPackingShed - " + err.getMessage());
                });
    }

    /**
     * Processes set system packing shed logic.
     *
     * @param session the Hibernate Reactive session
     * @param message the UWEServerMessage containing farm and packing shed data
     * @return Uni of Void containing the processed result
     */
    private Uni<Void> processSetSystemPackingShed(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing set system packing shed with session: {}", session.hashCode());

        // ifNull().failWith turns a null farm into a failed Uni, so transformToUni below only ever
        // receives a non-null farm.
        return farmService.getFarm(session, message.getFarmId(), null)
                .onItem().ifNull().failWith(() -> {
                    log.error("❌ Farm not found for ID: {}", message.getFarmId());
                    return new RuntimeException("Farm not found");
                })
                .onItem().transformToUni(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // A missing shed returns a failed Uni instead of throwing, which keeps the
                    // error on the same failure path that fails the event-bus message.
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new RuntimeException("Packing shed not found"));
                    }

                    // Set the system packing shed ID
                    setSystemPackingShedId(packingShed.getId());

                    // Update all other packing sheds to not be system
                    List<PackingShed<?>> shedUpdates = new ArrayList<>();
                    // Only sheds already flagged as system, other than the target, are changed and
                    // collected. For sheds A (system), B and target C, A is set to false and
                    // added, B is untouched, and shedUpdates ends with one entry. A target that
                    // was already the system shed is skipped by the equals check.
                    for (PackingShed<?> shed : farm.getPackingSheds()) {
                        if (shed.isSystem() && !shed.equals(packingShed)) {
                            shed.setSystem(false);
                            shedUpdates.add(shed);
                        }
                    }

                    // Set the target packing shed as system
                    packingShed.setSystem(true);

                    // Send farm update
                    FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message)
                            .setFarmAction(FarmAction.SetSystemPackingShedAction);
                    // This action is built from the incoming message, so it describes the target
                    // shed, which is set to system.
                    fia.addProperty("isSystem", true);
                    farmUpdatePublisher.publish(fia);

                    // Publish system packing shed updates
                    log.debug("📤 Publishing system flag updates for {} other packing sheds",
                            shedUpdates.size());

                    for (PackingShed<?> shedUpdate : shedUpdates) {
                        UWEServerMessage updateMessage = new UWEServerMessage();
                        // Each demoted shed gets a fresh message filled from the incoming one
                        // under SET_IF_ABSENT. The farm and shed IDs are then set explicitly
                        // afterwards, so the action names the demoted shed and not the target.
                        UweServerMessagePropagation.populate(message, updateMessage, PropagationPolicy.SET_IF_ABSENT);
                        updateMessage.setFarmId(message.getFarmId());
                        updateMessage.setPackshedId(shedUpdate.getId());

                        FarmIdentifiableAction<?> updateFia = new FarmIdentifiableAction<>(updateMessage)
                                .setFarmAction(FarmAction.SetSystemPackingShedAction);
                        updateFia.addProperty("isSystem", false);
                        farmUpdatePublisher.publish(updateFia);
                    }

                    log.info("✅ Successfully set system packing shed: {} and updated {} other sheds",
                            packingShed.getName(), shedUpdates.size());

                    // Completing with a void item lets the transaction finish, which leads to the
                    // "success" reply in the handler.
                    return Uni.createFrom().voidItem();
                });
    }
}
