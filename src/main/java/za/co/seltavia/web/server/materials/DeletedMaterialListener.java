/*
 * Reacts to "DeletedMaterial" event-bus messages. The handler opens a Hibernate Reactive
 * transaction with the session factory taken from the Guice context and runs the processing step
 * on the message body inside it. It then answers the sender with "success", or with a 500 failure
 * that carries the error message.
 */
package za.co.seltavia.web.server.materials;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Listens for DeletedMaterial events and performs any server-side actions
 */
@Log4j2
public class DeletedMaterialListener extends DefaultWebServerListener {

    @VertxEventDefinition("DeletedMaterial")
    public Uni<Void> handleDeletedMaterial(Message<UWEServerMessage> message) {
        log.trace("🔔 Received deleted material event");
        
        // The factory is looked up on every message. withTransaction commits when the returned Uni
        // completes and rolls back when it fails.
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> processDeletedMaterialEvent(session, message.body()))
            .onItem().invoke(() -> {
                log.info("✅ Successfully processed deleted material event");
                // The reply is sent only after the transaction's Uni has emitted, so the sender
                // sees success only once the work has committed.
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("❌ Failed to process deleted material event", err);
                // invoke runs the callback but still passes the error on, so the returned Uni
                // fails after the 500 reply has been sent.
                message.fail(500, "DeletedMaterial - " + err.getMessage());
            });
    }
    
    private Uni<Void> processDeletedMaterialEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing deleted material event with session: {}", session.hashCode());
        
        return Uni.createFrom().voidItem();
    }
}
