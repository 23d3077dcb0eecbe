package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Listener for handling material checksum reset events
 */
@Log4j2
public class ResetMaterialChecksumsListener extends DefaultWebServerListener {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Handles material checksum reset events from the event bus
     *
     * @param message The Vert.x event bus message containing the reset checksums request
     * @return Uni<Void> representing the async operation
     */
    @VertxEventDefinition("ResetMaterialChecksum")
    public Uni<Void> handleResetMaterialChecksum(Message<UWEServerMessage> message) {
        // The reply is sent only after the transaction completes, so a caller waiting on the reply
        // never sees "success" before the action has been published.
        log.info("🔔 Received reset material checksums event");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The transaction does no database writes of its own; it only wraps the publish so both
        // handlers share the same reply-and-fail pattern.
        return sessionFactory.withTransaction(session -> processResetMaterialChecksumsEvent(session, message.body()))
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed reset material checksums event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process reset material checksums event", err);
                    // Any failure, including a bad materialId, is answered with code 500 and the
                    // cause's message prefixed with the event name.
                    message.fail(500, "ResetMaterialChecksum - " + err.getMessage());
                });
    }

    /**
     * Processes the reset material checksums event within a Mutiny session
     *
     * @param session The Mutiny session to use for database operations
     * @param message The UWE server message containing the reset request
     * @return Uni<Void> representing the async operation
     */
    private Uni<Void> processResetMaterialChecksumsEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing reset material checksums event with session: {}", session.hashCode());

        // A missing "materialId" key throws a NullPointerException, and a malformed value throws
        // IllegalArgumentException; either one fails the Uni and is answered with 500.
        UUID materialId = UUID.fromString(message.getData().get("materialId").toString());
        log.debug("📋 Material ID: {}", materialId);

        // The action is built from the incoming message, so the published action carries the same
        // message context, with the material id added as a property.
        var fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.ResetMaterialImageChecksumsAction);
        fia.addProperty("materialId", materialId);
        // Publishing is fire-and-forget here; a successful reply confirms only that the action was
        // handed to the publisher, not that any checksum was reset.
        farmUpdatePublisher.publish(fia);
        log.debug("✅ Published reset material checksums action for material: {}", materialId);

        return Uni.createFrom().voidItem();
    }

    /**
     * Not used; events are handled reactively by handleResetMaterialChecksum
     */
    @Override
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException {
        log.info("🔔 Received reset material checksums event (non-reactive method)");
        // This always throws, so every call has to go through the event-bus handler above.
        throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleResetMaterialChecksum instead.");
    }
}
