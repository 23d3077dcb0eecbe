package za.co.seltavia.web.server.packingsheds;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.web.dto.PackingShedDTO;

/**
 * Web Server listener for fetching packing sheds list.
 * Handles UWEServerMessage events for packing sheds list requests.
 */
@Log4j2
public class PackingShedsListListener extends DefaultWebServerListener {

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Handles packing sheds list data fetch events.
     *
     * @param message the message containing UWEServerMessage
     * @return Uni of Void indicating completion
     */
    @VertxEventDefinition("PackingShedsListDataFetch")
    public Uni<Void> handlePackingShedsListDataFetch(Message<UWEServerMessage> message) {
        log.info("🔔 Packing sheds list data fetch event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The publish happens before the transaction commits, so clients may receive the list even
        // if the commit later fails.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🏛️ Processing packing sheds list with session: {}", session.hashCode());
                    return processPackingShedsListDataFetch(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed packing sheds list data fetch event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process packing sheds list data fetch event", err);
                    // Farm-not-found and mapping errors reach the caller here as a 500 failure
                    // carrying the exception message.
                    message.fail(500, "PackingShedsListDataFetch - " + err.getMessage());
                });
    }

    /**
     * Processes packing sheds list data fetch logic.
     *
     * @param session the Hibernate Reactive session
     * @param message the UWEServerMessage containing farm and packing sheds data
     * @return Uni of Void containing the processed result
     */
    private Uni<Void> processPackingShedsListDataFetch(Mutiny.Session session,
                                                       UWEServerMessage message) {
        log.debug("📋 Processing packing sheds list data fetch with session: {}", session.hashCode());

        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return failure(message, "Farm not found");
                    }

                    try {
                        // Update the message with the successful result
                        message.setSuccess(true);
                        // Replaces the request data entirely, so no client-supplied keys are
                        // echoed back in the broadcast.
                        message.setData(new HashMap<>());
                        message.getData().put("socketId", message.getSocketId());
                        // The listener name and the group name are the same constant, so clients
                        // subscribed to that group pick up this payload by name.
                        message.getData().put("listener-name", UWEWebSocketGroups.PackingShedListWebUpdates.toString());
                        // The entities are mapped to DTOs inside the transaction, so any lazy
                        // packing shed data is loaded while the session is still open.
                        List<PackingShedDTO> listDTOS = TypeMappings.INSTANCE.toPackingShed(farm.getPackingSheds());
                        message.getData().put("data",listDTOS);
                        // Unlike the dashboard config reply, the list is sent to the whole group,
                        // not only to the requesting socket.
                        message.setSendToGroup(true);
                        message.setGroupName(UWEWebSocketGroups.PackingShedListWebUpdates.toString());

                        // Publish to web client
                        log.debug("📤 Publishing packing sheds list data with {} items",
                                listDTOS.size());
                        dataToWebClientPublisher.publish(message);

                        log.info("✅ Successfully processed packing sheds list for farm: {}", farm.getName());
                        return Uni.createFrom().voidItem();

                    } catch (Exception e) {
                        log.error("❌ Error processing packing sheds list", e);
                        return failure(message, e.getMessage());
                    }
                });
    }

    /**
     * Creates a failed Uni carrying the given error message.
     *
     * @param message the original request message
     * @param errorMessage the error message to send
     * @return Uni of Void containing the error result
     */
    private Uni<Void> failure(UWEServerMessage message, String errorMessage) {
        return Uni.createFrom().failure(new RuntimeException(errorMessage));
    }
}
