/*
 * Handles the "CreatePackInstruction" event bus message by turning its data map into a pack
 * instruction and then creating it or updating an existing one on the farm.
 * handleCreatePackInstruction runs all the work in one reactive transaction and then replies to
 * the message or fails it. processCreatePackInstruction resolves the enterprise, the
 * "GraderSystem" system and its token, and the farm, then builds the instruction from a
 * PackInstructionDTO. checkMaterialImageSelections fills blank image ids before the DTO is mapped,
 * and assignImages sets the final images on the entity the service returns. The saved instruction
 * is put back into the message data and sent as an AddPackInstructionAction on the "FarmUpdate"
 * publisher.
 */
package za.co.seltavia.web.server.packinstructions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.PackInstructionMappings;
import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackInstructionService;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;

@Log4j2
public class CreatePackInstructionListener extends DefaultWebServerListener
{
	/**
	 * Loads the farm inside the transaction's session; the farm's in-memory instructions and
	 * materials drive every lookup in processCreatePackInstruction.
	 */
	@Inject
	private IFarmService<?> farmService;
	
	/**
	 * Receives the AddPackInstructionAction after a create or update; publishing happens inside
	 * the transaction callback, so it comes before the commit finishes.
	 */
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
	
	/**
	 * A named worker pool of size one gives this handler a single worker thread, so its blocking
	 * work stays off the event loop.
	 */
	@VertxEventDefinition(value = "CreatePackInstruction", options = @VertxEventOptions(
			worker = true,
			workerPoolSize = 1,
			workerPool = "create-instruction"
	))
	public Uni<Void> handleCreatePackInstruction(Message<UWEServerMessage> message)
	{
		UWEServerMessage serverMessage = message.body();
		log.info("🔔 Create pack instruction event received for farm: {}", serverMessage.getFarmId());
		
		// Get the session factory
		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
		// Create a Uni that will handle the processing
		return sessionFactory.withTransaction(session ->
				processCreatePackInstruction(session, serverMessage))
				.onItem().invoke(() -> {
					log.info("✅ Successfully processed create pack instruction event");
					// The reply is sent only after the transaction Uni completes; any failure,
					// including an exception thrown while mapping, goes to the onFailure branch
					// instead.
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process create pack instruction event", err);
					// The failure text is the event name plus the exception message, e.g. a file
					// number "A7" gives "CreatePackInstruction - For input string: "A7"".
					message.fail(500, "CreatePackInstruction - " + err.getMessage());
				});
	}
	
	private Uni<Void> processCreatePackInstruction(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("📋 Processing create pack instruction with session: {}", session.hashCode());
		
		IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
		
		// Each lookup feeds the next: the enterprise selects the system, the system and token are
		// passed to getFarm, and the same pair is later given to the pack instruction service.
		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
										.chain(farm -> {
											// Everything inside runs synchronously when the farm
											// arrives; the try turns any thrown exception, such as
											// a bad UUID or a missing image object, into a failed
											// Uni.
											try
											{
												var packInstructionMap = message.getData();
												ObjectMapper objectMapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
												// convertValue maps the raw data map straight onto
												// the DTO; the checks below dereference getImage1()
												// to getImage3(), so a missing image object throws
												// and the event fails through the catch.
												PackInstructionDTO packInstructionDTO = objectMapper.convertValue(packInstructionMap, PackInstructionDTO.class);
												
												// Runs for each of the three positions so that every
												// image id is set before the UUID lookups below;
												// blank ids fall back to the id of material number
												// 0.
												checkMaterialImageSelections(farm, packInstructionDTO, 1);
												checkMaterialImageSelections(farm, packInstructionDTO, 2);
												checkMaterialImageSelections(farm, packInstructionDTO, 3);
												
												// A DTO without a file number gets the next one: one
												// past the highest on the farm, e.g. existing 3, 7
												// and 5 give "8"; with no instructions it is "1". A
												// number it carries (an import, an edit) is kept.
												OptionalInt highestNumber = farm.getPackInstructions().stream()
														.flatMapToInt(x -> IntStream.of(x.getFileNumber()))
														.max();
												if (Strings.isNullOrEmpty(packInstructionDTO.getFileNumber()))
												{
													if (highestNumber.isPresent())
													{
														packInstructionDTO.setFileNumber("" + (highestNumber.getAsInt() + 1));
													}
													else
													{
														packInstructionDTO.setFileNumber("1");
													}
												}
												
												MaterialDTO i1 = packInstructionDTO.getImage1();
												MaterialDTO i2 = packInstructionDTO.getImage2();
												MaterialDTO i3 = packInstructionDTO.getImage3();
												
												// After the selection checks these ids are all set,
												// so each branch runs; UUID.fromString throws on an
												// id that is not a UUID. The DTO's image objects are
												// swapped for ones mapped from the farm's own
												// materials.
												if (i1.getId() != null)
												{
													Material<? extends Material<?>> mat1 = farm.getMaterialByID(UUID.fromString(i1.getId()));
													var im1 = TypeMappings.INSTANCE.toMaterialDTO(mat1);
													packInstructionDTO.setImage1(im1);
												}
												if (i2.getId() != null)
												{
													Material<? extends Material<?>> mat2 = farm.getMaterialByID(UUID.fromString(i2.getId()));
													var im2 = TypeMappings.INSTANCE.toMaterialDTO(mat2);
													packInstructionDTO.setImage2(im2);
												}
												if (i3.getId() != null)
												{
													Material<? extends Material<?>> mat3 = farm.getMaterialByID(UUID.fromString(i3.getId()));
													var im3 = TypeMappings.INSTANCE.toMaterialDTO(mat3);
													packInstructionDTO.setImage3(im3);
												}
												
												// Mapping comes after the images are replaced, so
												// the entity carries the farm's materials and the
												// file number chosen above.
												PackInstruction packInstruction = PackInstructionMappings.INSTANCE.toPackInstruction(packInstructionDTO);
												
												boolean updating = false;
												PackInstruction instructionToUpdate = null;
												// The file number was set above, so this lookup runs
												// every time: a number the DTO carried finds its slot,
												// a computed max+1 normally finds nothing.
												if (packInstructionDTO.getFileNumber() != null)
												{
													// parseInt throws NumberFormatException on a
													// non-numeric number such as "7a", which fails the
													// whole event.
													instructionToUpdate = farm.getPackInstruction(Integer.parseInt(packInstructionDTO.getFileNumber()));
													if (instructionToUpdate != null)
													{
														updating = true;
													}
												}
												
												// An id match wins over a file-number match:
												// instructionToUpdate is replaced with the
												// instruction found by id. Only this branch copies
												// the DTO's fields onto the existing instruction.
												if (packInstruction.getId() != null)
												{
													PackInstruction foundPackInstruction = farm.getPackInstruction(packInstruction.getId());
													if (foundPackInstruction != null)
													{
														log.debug("🔄 Updating pack instruction: {}", packInstruction);
														instructionToUpdate = farm.getPackInstruction(packInstruction.getId());
														updating = true;
														PackInstructionMappings.INSTANCE.updatePackInstruction(packInstructionDTO, instructionToUpdate);
													}
												}
												
												if (!updating)
												{
													log.debug("🆕 Creating new pack instruction: {}", packInstruction);
													// For a non-import creation, the file number worked
													// out from the DTO is replaced by the farm's next
													// number; an import keeps the number it carried.
													if (!message.getData().containsKey("fromFarmImport"))
													{
														Integer fileNumber = farm.getNextInstructionFileNumber();
														packInstruction.setFileNumber(fileNumber);
													}
												}
												
												// Use reactive service to create or update pack instruction
												IPackInstructionService<?> packInstructionService = IGuiceContext.get(IPackInstructionService.class);
												
												Uni<PackInstruction> packInstructionUni;
												if (!updating)
												{
													// Reached only when neither lookup above matched; an
													// import whose file number is already taken on the
													// farm is switched to the update path.
													if (farm.getPackInstruction(packInstruction.getFileNumber()) != null && message.getData().containsKey("fromFarmImport"))
													{
														updating = true;
													}
												}
												
												if (!updating)
												{
													log.debug("🆕 Creating pack instruction with reactive service");
													// The returned instruction is marked non-deleted
													// with no deleted date before images and checksum
													// are applied to it.
													packInstructionUni = packInstructionService.createPackInstruction(
															session,
															farm.getName(),
															farm,
															packInstruction.getName(),
															packInstruction,
															system,
															identityToken)
															.onItem().invoke(pi -> {
																// Mark as non-deleted
																pi.setDeleted(false);
																pi.setDeletedDate(null);
															});
												}
												else if (farm.getPackInstruction(packInstruction.getFileNumber()) != null && message.getData().containsKey("fromFarmImport"))
												{
													PackInstruction existingInstruction = farm.getPackInstruction(packInstruction.getFileNumber());
													// When getDb returns null the import is created
													// under a new random id; otherwise it reuses the
													// existing instruction's id and is sent as an
													// update.
													if (existingInstruction.getDb(session) == null)
													{
														log.debug("🆕 Creating pack instruction from farm import");
														packInstruction.setId(UUID.randomUUID());
														packInstructionUni = packInstructionService.createPackInstruction(
																session,
																farm.getName(),
																farm,
																packInstruction.getName(),
																packInstruction,
																system,
																identityToken
														);
													}
													else
													{
														log.debug("🔄 Updating pack instruction from farm import");
														packInstruction.setId(existingInstruction.getId());
														packInstructionUni = packInstructionService.updatePackInstruction(
																session,
																farm.getName(),
																farm,
																packInstruction.getName(),
																packInstruction,
																system,
																identityToken
														);
													}
												}
												else
												{
													log.debug("🔄 Updating existing pack instruction");
													// Passes instructionToUpdate, not the newly mapped
													// packInstruction, so the service receives the
													// farm's existing object.
													packInstructionUni = packInstructionService.updatePackInstruction(
															session,
															farm.getName(),
															farm,
															instructionToUpdate.getName(),
															instructionToUpdate,
															system,
															identityToken);
												}
												
												return packInstructionUni
														.onItem().invoke(createdPackInstruction -> {
															// assignImages reads the raw "image1" to "image3"
															// maps by their "file" numbers, so it decides the
															// final images over those chosen from the DTO ids;
															// generateChecksum comes after, so it runs on the
															// entity with its final images.
															assignImages(message, farm, createdPackInstruction);
															createdPackInstruction.generateChecksum();
															
															// Check for missing grader information
															createdPackInstruction.getMissingGraderInformation(farm.getSystemPackingShed());
															
															// Update the message with the created pack instruction
															message
																	.getData()
																	.put("packInstruction", createdPackInstruction);
															
															// Publish update to farm
															FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
															fia.setFarmAction(FarmAction.AddPackInstructionAction);
															
															// An exception thrown in this callback fails the
															// Uni, so the event fails and the transaction does
															// not complete normally.
															farmUpdatePublisher.publish(fia);
															log.info("✅ Successfully created/updated pack instruction: {}", createdPackInstruction.getName());
														})
														.replaceWithVoid();
											}
											catch (Exception e)
											{
												log.error("❌ Error processing pack instruction creation", e);
												return Uni.createFrom().failure(e);
											}
										}))));
	}
	
	/**
	 * Fills a blank image id at position 1, 2 or 3 with the id of the farm's material number 0;
	 * other positions do nothing. Example: an image2 id of "" becomes material 0's UUID string,
	 * while an id that is already set is left alone. A farm without material 0, or a null image
	 * object, makes this throw, and the caller's catch turns that into a failed event.
	 */
	private static void checkMaterialImageSelections(Farm<?> farm, PackInstructionDTO packInstructionDTO, int imagePosition)
	{
		if (imagePosition == 1)
		{
			if (Strings.isNullOrEmpty(packInstructionDTO.getImage1().getId()))
			{
				packInstructionDTO.getImage1().setId(farm.getMaterialByNumber(0).getId().toString());
			}
		}
		else if (imagePosition == 2)
		{
			if (Strings.isNullOrEmpty(packInstructionDTO.getImage2().getId()))
			{
				packInstructionDTO.getImage2().setId(farm.getMaterialByNumber(0).getId().toString());
			}
		}
		else if (imagePosition == 3)
		{
			if (Strings.isNullOrEmpty(packInstructionDTO.getImage3().getId()))
			{
				packInstructionDTO.getImage3().setId(farm.getMaterialByNumber(0).getId().toString());
			}
		}
	}
	
	/**
	 * Sets the three images from maps in the raw message data, each of the form {"file":
	 * materialNumber}. A missing map, an unknown number or any error for one image gives that
	 * image material 0, which may be null. Example: image1 {"file": 12} on a farm with no material
	 * 12 logs a warning and sets image1 to material 0. Errors are only logged, so image problems
	 * never fail the event.
	 */
	private void assignImages(UWEServerMessage message, Farm<?> farm, PackInstruction packInstruction)
	{
		log.debug("🖼️ Assigning images to pack instruction: {}", packInstruction.getName());
		try
		{
			// These unchecked casts throw ClassCastException if an entry is not a map; the outer
			// catch then logs it and leaves all three images as the service returned them.
			Map<String, Object> image1 = (Map<String, Object>) message.getData().get("image1");
			Map<String, Object> image2 = (Map<String, Object>) message.getData().get("image2");
			Map<String, Object> image3 = (Map<String, Object>) message.getData().get("image3");
			
			// Looked up once and reused for every fallback below; when it is absent, each fallback
			// sets a null image.
			Material<?> noImageMaterial = farm.getMaterialByNumber(0);
			
			if (noImageMaterial == null)
			{
				log.warn("⚠️ No default image material (0) found in farm, using null for missing images");
			}
			
			// Handle image1
			if (image1 != null)
			{
				try
				{
					// The cast needs an Integer; a Long, or a String such as "12", throws here and
					// the image falls back to the default.
					Integer materialNumber = (Integer) image1.get("file");
					Material<? extends Material<?>> material1 = farm.getMaterialByNumber(materialNumber);
					if (material1 != null)
					{
						packInstruction.setImage1(material1);
						log.debug("✅ Assigned image 1 (material #{}) to pack instruction", materialNumber);
					}
					else
					{
						log.warn("⚠️ Material #{} for image 1 not found, using default", materialNumber);
						packInstruction.setImage1(noImageMaterial);
					}
				}
				catch (Exception e)
				{
					log.error("❌ Error assigning image 1", e);
					packInstruction.setImage1(noImageMaterial);
				}
			}
			else
			{
				packInstruction.setImage1(noImageMaterial);
				log.debug("ℹ️ No image 1 specified, using default");
			}
			
			// Handle image2
			if (image2 != null)
			{
				try
				{
					Integer materialNumber = (Integer) image2.get("file");
					Material<? extends Material<?>> material2 = farm.getMaterialByNumber(materialNumber);
					if (material2 != null)
					{
						packInstruction.setImage2(material2);
						log.debug("✅ Assigned image 2 (material #{}) to pack instruction", materialNumber);
					}
					else
					{
						log.warn("⚠️ Material #{} for image 2 not found, using default", materialNumber);
						packInstruction.setImage2(noImageMaterial);
					}
				}
				catch (Exception e)
				{
					log.error("❌ Error assigning image 2", e);
					packInstruction.setImage2(noImageMaterial);
				}
			}
			else
			{
				packInstruction.setImage2(noImageMaterial);
				log.debug("ℹ️ No image 2 specified, using default");
			}
			
			// Handle image3
			if (image3 != null)
			{
				try
				{
					Integer materialNumber = (Integer) image3.get("file");
					Material<? extends Material<?>> material3 = farm.getMaterialByNumber(materialNumber);
					if (material3 != null)
					{
						packInstruction.setImage3(material3);
						log.debug("✅ Assigned image 3 (material #{}) to pack instruction", materialNumber);
					}
					else
					{
						log.warn("⚠️ Material #{} for image 3 not found, using default", materialNumber);
						packInstruction.setImage3(noImageMaterial);
					}
				}
				catch (Exception e)
				{
					log.error("❌ Error assigning image 3", e);
					packInstruction.setImage3(noImageMaterial);
				}
			}
			else
			{
				packInstruction.setImage3(noImageMaterial);
				log.debug("ℹ️ No image 3 specified, using default");
			}
		}
		catch (Exception e)
		{
			log.error("❌ Error in image assignment process", e);
		}
	}
	
	/**
	 * Always throws, so this listener does its work only through handleCreatePackInstruction.
	 */
	@Override
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
	{
		// The reactive implementation is handled by handleCreatePackInstruction
		log.warn("⚠️ Legacy consume method called - this method is deprecated");
		log.info("🔔 Redirecting to reactive implementation");
		throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleCreatePackInstruction instead.");
	}
}
