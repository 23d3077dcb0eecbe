/*
 * Answers a GraderToWeb bus request by looking up one grader of a packing shed and publishing its
 * DTO through the web client publisher. The handler opens a reactive transaction.
 * processGraderToWeb checks the farm id, packshed id and "graderId" key, loads the farm and shed,
 * then rewrites the incoming message's data and publishes that same message object. The bus reply
 * is "success" unless the chain fails.
 */
package za.co.seltavia.web.server.graders;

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

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public class GraderToWebListener extends DefaultWebServerListener {

    /**
     * Publisher injected under the name "DataToWebClient"; the grader data goes out through it,
     * apart from the bus reply to the sender.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;

    /**
     * Early stops for a missing id, farm, shed or grader still reply "success"; a failed Uni leads
     * to a 500 failure whose text starts with "GraderToWeb - ".
     */
    @VertxEventDefinition("GraderToWeb")
    public Uni<Void> handleGraderToWeb(Message<UWEServerMessage> message) {
        log.info("🔔 Grader to web event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processGraderToWeb(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process grader to web", err);
            message.fail(500, "GraderToWeb - " + err.getMessage());
        });
    }

    private Uni<Void> processGraderToWeb(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📊 Processing grader to web for session: {}", session.hashCode());

        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Requires a "graderId" key in the data. Its value must be in UUID text form, or parsing
        // throws inside the try below and the task fails.
        if (!message.getData().containsKey("graderId")) {
            log.warn("⚠️ No grader ID in message data, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // The farm is read with null as the third argument, without the system and token lookups
        // that FormatUIDGradersListener performs.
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

                    // Exceptions in this block are logged and fail the task, so the bus reply is
                    // a failure.
                    try {
                        // The id is read before setData replaces the map below. A "graderId" key
                        // that holds null passes the presence check above but throws here, which
                        // fails the task.
                        UUID graderId = UUID.fromString(message.getData().get("graderId").toString());
                        Grader grader = packingShed.getGrader(graderId);
                        
                        if (grader == null) {
                            log.warn("⚠️ Grader not found for ID: {}", graderId);
                            return Uni.createFrom().voidItem();
                        }

                        log.debug("📊 Found grader: {} with ID: {}", grader.getGraderNumber(), graderId);

                        // The message object that arrived is reused and its data map is replaced,
                        // so only socketId, the listener name and the DTO go out, with success set
                        // to true.
                        message.setSuccess(true);
                        message.setData(new HashMap<>());
                        message.getData().put("socketId", message.getSocketId());
                        message.getData().put("listener-name", "grader-service");

                        // TypeMappings.INSTANCE converts the grader entity into the GraderDTO
                        // stored under "data".
                        GraderDTO dto = TypeMappings.INSTANCE.toGraderDTO(grader);

                        message.getData().put("data", dto);

                        log.debug("📤 Publishing grader data to web client");
                        dataToWebClient.publish(message);
                        log.trace("✅ Successfully processed grader to web");

                        return Uni.createFrom().voidItem();

                    } catch (Exception e) {
                        log.error("❌ Error processing grader to web: {}", e.getMessage(), e);
                        // The failure returned here is logged again by the onFailure below and
                        // once more by the handler before the bus gets a 500 reply.
                        return Uni.createFrom().failure(e);
                    }
                })
                .onFailure().invoke(err ->
                        log.error("❌ Error processing grader to web: {}", err.getMessage(), err)
                );
    }
}
