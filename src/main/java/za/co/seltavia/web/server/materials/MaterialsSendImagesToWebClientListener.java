/*
 * Reads the image of each of a farm's materials and publishes it, Base64-encoded, in its own
 * message on the "SaveImageToDistAssetsDirectory" channel. The handler for
 * "MaterialsFetchImagesToWebClient" runs the work in a Hibernate Reactive transaction and replies
 * "success" or fails with 500. The farm id falls back to the system farm id and the farm is
 * loaded. A sequential Uni chain then handles materials one at a time on the shared session,
 * logging and skipping any material whose resource item or data is missing or fails.
 */
package za.co.seltavia.web.server.materials;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;

/**
 * Implements IUWESystem besides extending DefaultWebServerListener; farmService and
 * getSystemFarmId come from inherited code.
 */
@Log4j2
/**
 * Handles Accumulating the images and sending them out to the client for
 * Background / Front end purposes
 */
public class MaterialsSendImagesToWebClientListener
        extends DefaultWebServerListener
		implements IUWESystem
{
	
	/**
	 * One message is published here per material whose image bytes were read and encoded.
	 */
	@Inject
	@Named("SaveImageToDistAssetsDirectory")
	private VertxEventPublisher<UWEServerMessage> saveImageToDistAssetsDirectoryPublisher;
	
	@VertxEventDefinition("MaterialsFetchImagesToWebClient")
	public Uni<Void> handleMaterialsFetchImagesToWebClient(Message<UWEServerMessage> message) {
		log.trace("🔔 Received materials fetch images to web client event");
		
		var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		return sessionFactory.withTransaction(session -> processMaterialsFetchImagesToWebClientEvent(session, message.body()))
				.onItem().invoke(() -> {
					log.trace("✅ Successfully processed materials fetch images to web client event");
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process materials fetch images to web client event", err);
					message.fail(500, "MaterialsFetchImagesToWebClient - " + err.getMessage());
				});
	}
	
	private Uni<Void> processMaterialsFetchImagesToWebClientEvent(Mutiny.Session session, UWEServerMessage message) {
		log.trace("📋 Processing materials fetch images to web client event with session: {}", session.hashCode());
		
		// Resolve farm ID if missing
		if (message.getFarmId() == null)
		{
			// With no farm id in the message and no system farm id, the step completes empty, and
			// the handler still replies "success".
			var fallbackFarmId = getSystemFarmId();
			if (fallbackFarmId == null) {
				log.error("❌ Farm ID is null and no system farm ID is available; skipping materials fetch images processing");
				return Uni.createFrom().voidItem();
			}
			log.warn("⚠️ Farm ID in message is null; falling back to system farm ID: {}", fallbackFarmId);
			message.setFarmId(fallbackFarmId);
		}
		
		// The null cast passes no varargs array at all, rather than an array holding a null
		// element.
		return farmService.getFarm(session, message.getFarmId(), null, (UUID[]) null)
				.onItem().transformToUni(farm -> {
					if (farm == null) {
						log.warn("⚠️ Farm not found for ID: {}. Skipping materials fetch images processing.", message.getFarmId());
						// A missing farm only logs a warning and completes, so the transaction
						// commits and the sender gets "success".
						return Uni.createFrom().voidItem();
					}
					
					try {
						List<Material> materials = farm.getAllMaterials();
						
						var dataMap = new HashMap<String, Object>();
						
						message.setSuccess(true);
						// The incoming message's data is replaced by an empty map that each
						// outgoing message copies, which keeps per-material keys out of it.
						message.setData(dataMap);
						
						// Process each material's image and send to the message queue
						Uni<Void> chainedResult = Uni.createFrom().voidItem();
						for (Material<?> material : materials)
						{
							// Only materials without an image set are skipped; one with image
							// number 0 still has its image read and published.
							if (material.getImages() == null) {
								continue;
							}
							
							Material<?> finalMaterial = material;
							// Each step starts after the previous one completes, so reads on the
							// session never overlap.
							chainedResult = chainedResult.chain(ignored -> {
								log.trace("📋 Processing material: {}", finalMaterial.getName());
								return finalMaterial.getImages()
									.getResourceItem(session)
									.chain(ri -> {
										if (ri == null) {
											log.warn("⚠️ Resource item is null for material: {}", finalMaterial.getName());
											return Uni.createFrom().voidItem();
										}
										
										return ri.getData(session)
											.chain(imageBytes -> {
												if (imageBytes == null || imageBytes.length == 0) {
													log.warn("⚠️ Image data is empty for material: {}", finalMaterial.getName());
													return Uni.createFrom().voidItem();
												}
												
												try {
													// The raw image bytes are encoded directly, with no
													// hex or buffer conversion.
													var b64 = Base64.getEncoder().encodeToString(imageBytes);
													var materialMessage = new UWEServerMessage();
													// Copies fields from the incoming message under
													// SET_IF_ABSENT; the setters after it then fix
													// success, data and farm id.
													UweServerMessagePropagation.populate(message, materialMessage, PropagationPolicy.SET_IF_ABSENT);
													materialMessage.setSuccess(true);
													materialMessage.setData(new HashMap<>(message.getData()));
													materialMessage.setFarmId(farm.getId());
													materialMessage.getData().put("imageData", b64);
													var extension = FilenameUtils.getExtension(finalMaterial.getImages().getFileName());
													materialMessage.getData().put("materialNumber", finalMaterial.getImages().getImageNumber());
													// Named from the image id and the stored file's
													// extension; for example, id 7 and "cow.jpg" give
													// "7.jpg".
													materialMessage.getData().put("fileName", finalMaterial.getImages().getId() + "." + extension);
													
													saveImageToDistAssetsDirectoryPublisher.publish(materialMessage);
													log.trace("✅ Published image for material: {}", finalMaterial.getImages().getImageNumber());
													
													return Uni.createFrom().voidItem();
												} catch (Exception e) {
													// Encoding or publishing errors are logged and
													// swallowed, so the next material still runs.
													log.error("❌ Error processing image for material: {}", finalMaterial.getImages().getImageNumber(), e);
													return Uni.createFrom().voidItem();
												}
											});
									})
									.onFailure().recoverWithItem(() -> {
										// A failure reading the resource item or its data ends as
										// a null item, so one bad material neither stops the chain
										// nor fails the transaction.
										log.error("❌ Error processing resource item for material: {}", finalMaterial.getName());
										return null;
									});
							});
						}
						
						// Return after processing all materials
						return chainedResult.onItem().invoke(() -> log.trace("✅ Completed processing all material images"));
					} catch (Exception e) {
						// Reached only if building the chain throws; the failed Uni rolls the
						// transaction back and the handler answers with 500.
						log.error("❌ Error processing materials", e);
						return Uni.createFrom().failure(e);
						}
				});
	}
	
}
