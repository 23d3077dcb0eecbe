/*
 * Answers "ResetAllMaterialChecksum" messages by putting one ResetAllMaterialImageChecksumsAction,
 * built from the incoming message, onto the "FarmUpdate" channel. The annotated handler runs that
 * step inside a Hibernate Reactive transaction whose session serves only the debug log. It then
 * replies "success" after the commit, or fails the message with code 500 and the error text. The
 * inherited consume entry point is overridden so that calling it always throws.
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
 * Handles ResetAllMaterialChecksum events by publishing a reset material image checksums farm action.
 */
@Log4j2
public class ResetAllMaterialChecksumsListener
		extends DefaultWebServerListener
{

	/**
	 * Same named channel as the other farm-action listeners; here it receives only the material
	 * image checksum reset.
	 */
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@VertxEventDefinition("ResetAllMaterialChecksum")
	public Uni<Void> handleResetAllMaterialChecksum(Message<UWEServerMessage> message)
	{
		log.info("🔔 Received reset all material checksums event");
		
		var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		// A failure anywhere in the step rolls the transaction back and reaches onFailure; a
		// normal completion replies only after the commit.
		return sessionFactory.withTransaction(session -> processResetAllMaterialChecksumsEvent(session, message.body()))
			.onItem().invoke(() -> {
				log.info("✅ Successfully processed reset all material checksums event");
				message.reply("success");
			})
			.onFailure().invoke(err -> {
				log.error("❌ Failed to process reset all material checksums event", err);
				message.fail(500, "ResetAllMaterialChecksum - " + err.getMessage());
			});
	}
	
	private Uni<Void> processResetAllMaterialChecksumsEvent(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("📋 Processing reset all material checksums event with session: {}", session.hashCode());
		
		// Publish the reset material image checksums action on the farm update channel
		var fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.ResetAllMaterialImageChecksumsAction);
        // The action is published synchronously before the step returns, so it goes out before the
        // transaction commits and before the sender is answered.
        farmUpdatePublisher.publish(fia);
        log.debug("✅ Published reset all material checksums action");
        
		return Uni.createFrom().voidItem();
	}

	@Override
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException {
		// This method is not used in the reactive implementation
		log.info("🔔 Received reset all material checksums event (non-reactive method)");
		// Rejects direct calls with UnsupportedOperationException; the JsonProcessingException in
		// the signature is never thrown here.
		throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleResetAllMaterialChecksum instead.");
	}
}
