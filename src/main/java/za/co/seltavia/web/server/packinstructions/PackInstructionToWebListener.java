/*
 * Builds a pack instruction form for a web client on the "PackInstructionToWeb" event. It loads
 * the farm, then takes the instruction named by "packInstructionId" in the message data or,
 * without that entry, builds a new unsaved one with default values. The result is published as a
 * PackInstructionDTO on the "DataToWebClient" publisher. handlePackInstructionToWeb wraps the work
 * in a transaction, processPackInstructionToWeb chooses the instruction,
 * publishPackInstructionToWeb rewrites the message and sends it, and publishErrorToast turns each
 * problem into a failure.
 */
package za.co.seltavia.web.server.packinstructions;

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

import za.co.seltavia.web.server.PackInstructionMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.PackInstructionDTO;

@Log4j2
public class PackInstructionToWebListener extends DefaultWebServerListener
{
	@Inject
	private IFarmService<?> farmService;
	
	@Inject
	@Named("DataToWebClient")
	private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;
	
	/**
	 * Fails with code 500 when the instruction or material 0 is missing, or when building or
	 * publishing the form throws.
	 */
	@VertxEventDefinition(value = "PackInstructionToWeb")
	public Uni<Void> handlePackInstructionToWeb(Message<UWEServerMessage> message)
	{
		// serverMessage is the body object itself; publishPackInstructionToWeb later replaces its
		// data and sends this same object onward.
		UWEServerMessage serverMessage = message.body();
		log.trace("🌐 Pack instruction to web event received for farm: {}", serverMessage.getFarmId());
		
		// Get the session factory
		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		// Create a Uni that will handle the processing
		return sessionFactory.withTransaction(session ->
				processPackInstructionToWeb(session, serverMessage))
				.onItem().invoke(() -> {
					log.trace("✅ Successfully processed pack instruction to web event");
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process pack instruction to web event", err);
					message.fail(500, "PackInstructionToWeb - " + err.getMessage());
				});
	}
	
	private Uni<Void> processPackInstructionToWeb(Mutiny.Session session, UWEServerMessage message)
	{
		log.trace("📋 Processing pack instruction to web with session: {}", session.hashCode());
		
		// As in the delete listener, the farm is loaded with a null system and an empty token
		// array; a null farm fails with "Farm not found".
		return farmService.getFarm(session, message.getFarmId(), null, new UUID[0])
				.onItem().ifNull().failWith(() -> {
					log.error("❌ Farm not found for ID: {}", message.getFarmId());
					return new RuntimeException("Farm not found");
				})
				.onItem().transformToUni(farm -> {
					try
					{
						PackInstruction packInstruction;
						
						if (message.getData().get("packInstructionId") != null)
						{
							// Get existing pack instruction
							log.debug("🔍 Retrieving existing pack instruction with ID: {}", message.getData().get("packInstructionId"));
							// A present but malformed id makes UUID.fromString throw; the catch
							// below turns that into a failure carrying the exception's message.
							UUID packInstructionId = UUID.fromString(message.getData().get("packInstructionId").toString());
							
							packInstruction = farm.getPackInstruction(packInstructionId);
							if (packInstruction == null)
							{
								log.error("❌ Pack instruction not found for ID: {}", packInstructionId);
								return publishErrorToast(message, "Pack instruction not found");
							}
						}
						else
						{
							// Create new pack instruction with defaults
							log.debug("🆕 Creating new pack instruction with defaults");
							// The new instruction gets a random id and is only sent to the client,
							// not saved, by this method.
							packInstruction = new PackInstruction();
							packInstruction.setId(UUID.randomUUID());
							
							// Set default materials (using material number 0 as default)
							var materialZero = farm.getMaterialByNumber(0);
							// A farm without material 0 cannot supply the default images, so
							// nothing is published to the client and the event fails.
							if (materialZero == null)
							{
								log.error("❌ Default material (number 0) not found");
								return publishErrorToast(message, "Default material not found");
							}
							
							packInstruction.setImage1(materialZero);
							packInstruction.setImage2(materialZero);
							packInstruction.setImage3(materialZero);
							
							// Set default values
							packInstruction.setUnitsPerPallet(1);
							packInstruction.setUnitsPerBox(1);
							packInstruction.setTokenRating(1.0);
							packInstruction.setTokenEkwRate(4.5);
						}
						
						return publishPackInstructionToWeb(message, packInstruction);
					}
					catch (Exception e)
					{
						log.error("❌ Error processing pack instruction to web", e);
						// Only exceptions thrown while the chain is built land here; a failure
						// inside the Uni from publishPackInstructionToWeb skips this catch and
						// goes straight to the handler's onFailure.
						return publishErrorToast(message, e.getMessage());
					}
				});
	}
	
	private Uni<Void> publishPackInstructionToWeb(UWEServerMessage message, PackInstruction packInstruction)
	{
		return Uni.createFrom().voidItem()
				.onItem().invoke(() -> {
					try
					{
						message.setSuccess(true);
						// The incoming data is discarded, so fields such as packInstructionId are
						// not forwarded; the client gets only socketId, listener-name and the DTO
						// under "data".
						message.setData(new HashMap<>());
						message.getData().put("socketId", message.getSocketId());
						message.getData().put("listener-name", "pack-instruction-create-service");
						
						// Convert to DTO for web consumption
						PackInstructionDTO dto = PackInstructionMappings.INSTANCE.toPackInstructionDTO(packInstruction);
						message.getData().put("data", dto);
						
						dataToWebClientPublisher.publish(message);
						
						log.trace("✅ Successfully published pack instruction to web client: {}", packInstruction.getId());
					}
					catch (Exception e)
					{
						log.error("❌ Failed to convert pack instruction to DTO", e);
						// Rethrowing inside invoke turns the Uni into a failure, so the handler
						// fails the message with 500 instead of replying.
						throw new RuntimeException(e);
					}
				});
	}
	
	private Uni<Void> publishErrorToast(UWEServerMessage message, String errorMessage)
	{
		// Logs the error and fails the event with it; nothing is sent to the web client
		return Uni.createFrom().voidItem()
				.onItem().invoke(() -> {
					// The warning is logged before the failure is raised, so every failure from
					// this helper shows up as a warning and then as the handler's error log.
					log.warn("⚠️ Published error toast: {}", errorMessage);
				})
				.onItem().failWith(() -> new RuntimeException(errorMessage));
	}
}
