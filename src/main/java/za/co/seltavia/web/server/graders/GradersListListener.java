/*
 * Answers a GradersListDataFetch bus request by loading every grader of a packing shed, sorting
 * them by grader number and publishing the list to the GradersListWebUpdates websocket group. The
 * handler opens a reactive transaction and replies "success" whenever processing ends with an
 * item, whether or not a list was published. processGradersList stops with an empty item when an
 * id, the farm or the shed is missing.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;

@Log4j2
public class GradersListListener extends DefaultWebServerListener {

    /**
     * Publisher injected under the name "DataToWebClient"; the list goes out through it, not
     * through the bus reply.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;

    /**
     * A 500 failure follows only a failed Uni; errors inside the list-building block are caught
     * and turned into an empty item, so those still reply "success".
     */
    @VertxEventDefinition("GradersListDataFetch")
    public Uni<Void> handleGradersListDataFetch(Message<UWEServerMessage> message) {
        log.trace("🔔 Graders list data fetch event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processGradersList(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process graders list data fetch", err);
            message.fail(500, "GradersListDataFetch - " + err.getMessage());
        });
    }

    private Uni<Void> processGradersList(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing graders list for session: {}", session.hashCode());

        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm is read with null as the third argument, with no enterprise or system lookup
        // first.
        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().voidItem();
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().voidItem();
                    }

                    // The graders are copied into a new ArrayList, so the sort reorders only the
                    // copy and not the shed's collection. Errors in this block are logged and
                    // swallowed: the catch returns an empty item, so nothing is published and the
                    // handler still replies "success", whereas GraderToWebListener fails on the
                    // same kind of error.
                    try {
                        // Get all graders from the packing shed
                        List<Grader> graders = new ArrayList<>(packingShed.getAllGraders());
                        
                        // Sort by grader number for consistent ordering
                        graders.sort(Comparator.comparing(Grader::getGraderNumber));

                        log.debug("📋 Found {} graders in packing shed", graders.size());

                        // The incoming data map is replaced, so keys sent with the request are not
                        // forwarded.
                        message.setSuccess(true);
                        message.setData(new HashMap<>());
                        // socketId is added only when the request was not already a group send.
                        // Either way the message is then switched to a group send for
                        // GradersListWebUpdates, so the list always goes to that group. For
                        // example, a request with sendToGroup false keeps its socketId in the data
                        // and leaves with sendToGroup true.
                        if (!message.isSendToGroup()) {
                            message.getData().put("socketId", message.getSocketId());
                        }
                        message.getData().put("listener-name", UWEWebSocketGroups.GradersListWebUpdates.toString());
                        var listDTOS = TypeMappings.INSTANCE.toGradersList(graders);
                        message.getData().put("data", listDTOS);
                        message.setSendToGroup(true);
                        message.setGroupName(UWEWebSocketGroups.GradersListWebUpdates.toString());
                        
                        log.debug("📤 Publishing graders list to web client");
                        dataToWebClient.publish(message);
                        log.trace("✅ Successfully processed graders list with {} graders", graders.size());

                        return Uni.createFrom().voidItem();

                    } catch (Exception e) {
                        log.error("❌ Error processing graders list: {}", e.getMessage(), e);
                        return Uni.createFrom().voidItem();
                    }
                })
                .onFailure().invoke(err ->
                        log.error("❌ Error processing graders list: {}", err.getMessage(), err)
                );
    }
}
