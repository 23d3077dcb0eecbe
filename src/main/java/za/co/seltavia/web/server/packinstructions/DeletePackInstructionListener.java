/*
 * Handles the "DeletePackInstruction" event. Inside one reactive transaction it loads the farm and
 * finds the instruction named by the "packInstructionId" entry of the message data. When getDb
 * yields a database entry, it publishes a DeletePackInstructionAction carrying that id on the
 * "FarmUpdate" publisher. The handler replies "success" once the chain completes and fails the
 * message with code 500 otherwise.
 */
package za.co.seltavia.web.server.packinstructions;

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
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;

@Log4j2
public class DeletePackInstructionListener extends DefaultWebServerListener
{
	@Inject
	private IFarmService<?> farmService;
	
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
	
	/**
	 * No worker options are set here, unlike the create listener's single-thread worker pool.
	 */
	@VertxEventDefinition(value = "DeletePackInstruction")
	public Uni<Void> handleDeletePackInstruction(Message<UWEServerMessage> message)
	{
		UWEServerMessage serverMessage = message.body();
		log.info("🔔 Delete pack instruction event received for farm: {}", serverMessage.getFarmId());
		
		// Get the session factory
		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		// Create a Uni that will handle the processing
		return sessionFactory.withTransaction(session ->
				processDeletePackInstruction(session, serverMessage))
				.onItem().invoke(() -> {
					log.info("✅ Successfully processed delete pack instruction event");
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process delete pack instruction event", err);
					// Any failure becomes the event name plus its message, e.g. a missing farm
					// gives "DeletePackInstruction - Farm not found".
					message.fail(500, "DeletePackInstruction - " + err.getMessage());
				});
	}
	
	private Uni<Void> processDeletePackInstruction(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("📋 Processing delete pack instruction with session: {}", session.hashCode());
		
		// The farm is loaded with a null system and an empty token array, not with the system and
		// token that the create listener resolves.
		return farmService.getFarm(session, message.getFarmId(), null, new UUID[0])
				.onItem().ifNull().failWith(() -> {
					log.error("❌ Farm not found for ID: {}", message.getFarmId());
					return new RuntimeException("Farm not found");
				})
				.onItem().transformToUni(farm -> {
					try
					{
						// A missing entry throws NullPointerException and a malformed value throws
						// IllegalArgumentException; both are caught below and fail the event.
						UUID packInstructionId = UUID.fromString(message.getData().get("packInstructionId").toString());
						
						PackInstruction packInstruction = farm.getPackInstruction(packInstructionId);
						if (packInstruction == null)
						{
							log.error("❌ Pack instruction not found for ID: {}", packInstructionId);
							return Uni.createFrom().failure(new RuntimeException("Pack instruction not found"));
						}
						
						// Only a non-null entry leads to the delete action, and this method
						// changes no entity itself. A null entry is logged and still completes
						// normally, so the caller replies "success" even though nothing was
						// published.
						return packInstruction.getDb(session)
								.chain(db -> {
									if (db != null) {
										log.debug("✅ Expired database entry for pack instruction: {}", packInstruction.getName());
										
										FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.DeletePackInstructionAction);
										fia.addProperty("packInstructionId", packInstruction.getId().toString());
										
										// Publishing happens inside the transaction callback,
										// before the commit finishes.
										farmUpdatePublisher.publish(fia);
										log.info("✅ Successfully deleted pack instruction: {}", packInstruction.getName());
										return Uni.createFrom().voidItem();
									} else {
										log.warn("⚠️ Database entry is null for pack instruction: {}", packInstruction.getName());
										return Uni.createFrom().voidItem();
									}
								});
					}
					catch (Exception e)
					{
						log.error("❌ Error processing pack instruction deletion", e);
						return Uni.createFrom().failure(e);
					}
				});
	}
}
