/*
 * Answers "ResetAllChecksum" messages by publishing a single ResetAllChecksumsAction, built from
 * the incoming message, on the "FarmUpdate" channel. The handler runs the step inside a Hibernate
 * Reactive transaction and replies "success", or fails with 500; the session is used only for
 * logging. The inherited consume entry point is overridden to throw.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Handles ResetAllChecksum events by publishing a reset checksums farm action.
 */
@Log4j2
public class ResetAllChecksumsListener
		extends DefaultWebServerListener
{

	/**
	 * Named farm-action channel; in this class it only receives the reset-all-checksums action.
	 */
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@VertxEventDefinition("ResetAllChecksum")
	public Uni<Void> handleResetAllChecksum(Message<UWEServerMessage> message)
	{
		log.info("🔔 Received reset all checksums event");
		
		var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		// The step neither reads nor writes through the session, so the transaction holds no work
		// of its own; the reply still waits for the commit.
		return sessionFactory.withTransaction(session -> processResetAllChecksumsEvent(session, message.body()))
			.onItem().invoke(() -> {
				log.info("✅ Successfully processed reset all checksums event");
				message.reply("success");
			})
			.onFailure().invoke(err -> {
				log.error("❌ Failed to process reset all checksums event", err);
				message.fail(500, "ResetAllChecksum - " + err.getMessage());
			});
	}
	
	private Uni<Void> processResetAllChecksumsEvent(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("📋 Processing reset all checksums event with session: {}", session.hashCode());
		
		// Publish the reset checksums action on the farm update channel
		var fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.ResetAllChecksumsAction);
        // publish is called synchronously before the step returns, so it happens before the
        // transaction commits and before the sender's reply.
        farmUpdatePublisher.publish(fia);
        log.debug("✅ Published reset all checksums action");
        
		return Uni.createFrom().voidItem();
	}

	@Override
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException {
		// This method is not used in the reactive implementation
		log.info("🔔 Received reset all checksums event (non-reactive method)");
		// Any caller of consume gets an UnsupportedOperationException, so event-bus messages for
		// this action must go through the annotated handler; the declared JsonProcessingException
		// is never thrown here.
		throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleResetAllChecksum instead.");
	}
}
