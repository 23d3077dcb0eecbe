// Stand-in for the farm server at the other end of the bus: stores what FarmUpdate and StaffUpdate ask, through the program's own services.
package console;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import za.co.seltavia.web.server.materials.CreateMaterialListener;
import za.co.uweassist.client.farms.Block;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.StaffIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;
import za.co.uweassist.constants.enumerations.StaffAction;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.server.services.DefaultListener;
import za.co.uweassist.server.services.IMaterialsService;
import za.co.uweassist.server.services.IPackInstructionService;
import za.co.uweassist.server.services.IStaffService;

/**
 * Applies each FarmUpdate action, one at a time, to the stored farm of the action's farmId and the
 * shed of its packshedId, and each StaffUpdate action to that farm's staff. An action for an unknown
 * farm, shed or item is logged and changes nothing. FarmUpdate actions sent to the queue are passed
 * on to the address. It answers as the farm server does: CreatedPackingShed for a new shed, queue
 * CreatedServer for a new server, queue CreatedMaterial for a stored material, DeletedMaterial for a
 * deleted one. It plans no sessions and talks to no device.
 */
@Singleton
public class FarmServer extends DefaultListener<FarmServer> implements IUWESystem
{
	private static final Logger log = LogManager.getLogger(FarmServer.class);

	@Inject
	@Named("DefaultObjectMapper")
	private ObjectMapper mapper;
	@Inject
	private IStaffService<?> staffService;
	@Inject
	private IPackInstructionService<?> packInstructionService;
	@Inject
	private IMaterialsService<?> materialsService;
	@Inject
	private CreateMaterialListener createMaterialListener;
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
	@Inject
	@Named("CreatedPackingShed")
	private VertxEventPublisher<UWEServerMessage> createdPackingShedPublisher;
	@Inject
	@Named("DeletedMaterial")
	private VertxEventPublisher<UWEServerMessage> deletedMaterialPublisher;
	@Inject
	@Named("CreatedServer")
	private QueuePublisher createdServerPublisher;
	@Inject
	@Named("CreatedMaterial")
	private QueuePublisher createdMaterialPublisher;

	@VertxEventDefinition(QueuePublisher.PREFIX + "FarmUpdate")
	public Uni<Void> farmUpdateQueue(Message<String> message)
	{
		farmUpdatePublisher.send(read(message.body(), FarmIdentifiableAction.class));
		return Uni.createFrom()
		          .voidItem();
	}

	@VertxEventDefinition(value = "FarmUpdate", options = @VertxEventOptions(worker = true, workerPool = "farm-server", workerPoolSize = 1))
	public Uni<Void> farmUpdate(Message<FarmIdentifiableAction<?>> message)
	{
		FarmIdentifiableAction<?> action = message.body();
		UWEServerMessage request = action.getServerMessage();
		return sessionFactory.withTransaction(session -> (action.getFarmAction() == FarmAction.CreateFarmAction ? Uni.createFrom()
		                                                                                                            .<Farm<?>>item(newFarm(request))
		                                                                                                         : farmService.getFarm(session, request.getFarmId(), system, identityToken))
				                                     .chain(farm -> farm == null ? unknown(action.getFarmAction(), "farm " + request.getFarmId()) : apply(session, action, farm)))
		                     .onFailure()
		                     .invoke(error -> log.error("{} failed", action.getFarmAction(), error))
		                     .onFailure()
		                     .recoverWithNull()
		                     .replaceWithVoid();
	}

	@VertxEventDefinition(value = "StaffUpdate", options = @VertxEventOptions(worker = true, workerPool = "farm-server-staff", workerPoolSize = 1))
	public Uni<Void> staffUpdate(Message<StaffIdentifiableAction<?>> message)
	{
		StaffIdentifiableAction<?> action = message.body();
		return sessionFactory.withTransaction(session -> farmService.getFarm(session, action.getServerMessage()
		                                                                                    .getFarmId(), system, identityToken)
		                                                            .chain(farm -> farm == null ? unknown(action.getStaffAction(), "farm " + action.getServerMessage()
		                                                                                                                                           .getFarmId())
		                                                                                        : staffService.getAllStaff(session, farm, system, identityToken)
		                                                                                                      .chain(staff -> applyStaff(session, action, farm, staff))))
		                     .onFailure()
		                     .invoke(error -> log.error("{} failed", action.getStaffAction(), error))
		                     .onFailure()
		                     .recoverWithNull()
		                     .replaceWithVoid();
	}

	/**
	 * A new farm with the name sent, holding the "Default Category" that new materials go to and, in
	 * it, material 0: the "No Image" material, whose image has number 0 and no bytes.
	 */
	private static Farm<?> newFarm(UWEServerMessage request)
	{
		Farm<?> farm = new Farm<>();
		farm.setId(UUID.randomUUID());
		farm.setName(String.valueOf(request.getData()
		                                   .get("name")));
		MaterialCategory category = new MaterialCategory();
		category.setId(UUID.randomUUID());
		category.setName("Default Category");
		Material<?> noImage = new Material<>();
		noImage.setId(UUID.randomUUID());
		noImage.setName("No Image");
		MaterialImage<?> image = new MaterialImage<>();
		image.setId(noImage.getId());
		image.setImageNumber(0);
		noImage.setImages(image);
		noImage.setImageId(image.getId());
		noImage.setCategory(category);
		category.getMaterials()
		        .add(noImage);
		farm.getMaterialCategories()
		    .add(category);
		return farm;
	}

	private Uni<Void> apply(Mutiny.Session session, FarmIdentifiableAction<?> action, Farm<?> farm)
	{
		UWEServerMessage request = action.getServerMessage();
		Map<String, Object> data = request.getData();
		Map<String, Object> properties = action.getProperties();
		PackingShed<?> shed = farm.getPackingShed(request.getPackshedId());
		PackingShed<?> gradersShed = shed != null ? shed : farm.getSystemPackingShed();
		FarmAction farmAction = action.getFarmAction();
		switch (farmAction)
		{
			case CreateFarmAction:
				return store(session, farm);
			case AddPackingShedAction:
			{
				PackingShed<?> sent = read(properties.get("packshed"), PackingShed.class);
				boolean added = replace(farm.getPackingSheds(), s -> s.equals(sent), sent);
				return store(session, farm).invoke(() -> {
					if (added)
					{
						request.setPackshedId(sent.getId());
						data.put("packingShedName", sent.getName());
						createdPackingShedPublisher.publish(request);
					}
				});
			}
			case SetSystemPackingSessionAction:
				// The publishing job stores the session's system flag itself.
				return Uni.createFrom()
				          .voidItem();
			case AddMaterialImage:
			{
				MaterialCategory category = farm.getMaterialCategory(String.valueOf(properties.get("materialCategoryName")));
				Material<?> sent = read(properties.get("material"), Material.class);
				if (category == null)
				{
					return unknown(farmAction, "category " + properties.get("materialCategoryName"));
				}
				sent.setCategory(category);
				refresh(sent.getImages(), gradersShed);
				replace(category.getMaterials(), m -> Objects.equals(m.getId(), sent.getId()), sent);
				return store(session, farm).invoke(() -> createdMaterialPublisher.publish(writeValueAsString(request)));
			}
			case AddMaterialImageGraderChecksum:
			{
				Material<?> sent = read(properties.get("material"), Material.class);
				MaterialImage<?> image = image(farm, sent.getId());
				if (image == null || sent.getImages() == null)
				{
					return unknown(farmAction, "material " + sent.getId());
				}
				image.getGraderChecksums()
				     .putAll(sent.getImages()
				                 .getGraderChecksums());
				refresh(image, gradersShed);
				return store(session, farm);
			}
			case DeleteMaterial:
			{
				MaterialImage<?> image = image(farm, uuid(data.get("materialId")));
				if (image == null)
				{
					return unknown(farmAction, "material " + data.get("materialId"));
				}
				image.setDeleted(true);
				return store(session, farm).invoke(() -> deletedMaterialPublisher.publish(request));
			}
			case RecompressMaterialImageAction:
				return recompress(session, farm, uuid(data.get("materialId")), gradersShed);
			case ResetMaterialImageChecksumsAction:
			{
				MaterialImage<?> image = image(farm, uuid(properties.get("materialId")));
				if (image == null)
				{
					return unknown(farmAction, "material " + properties.get("materialId"));
				}
				image.getGraderChecksums()
				     .clear();
				refresh(image, gradersShed);
				return store(session, farm);
			}
			case ResetAllMaterialImageChecksumsAction:
				clearMaterialChecksums(farm, gradersShed);
				return store(session, farm);
			case ResetAllChecksumsAction:
				clearMaterialChecksums(farm, gradersShed);
				clearInstructionChecksums(farm, gradersShed);
				farm.getBlocks()
				    .forEach(block -> block.getGraderChecksums()
				                           .clear());
				return storeInstructions(session, farm, farm.getPackInstructions()).chain(() -> store(session, farm));
			case AddPackInstructionAction:
			{
				PackInstruction sent = read(data.get("packInstruction"), PackInstruction.class);
				sent.getMissingGraderInformation(gradersShed);
				return storeInstructions(session, farm, List.of(sent));
			}
			case ResetAllPackInstructionChecksumsAction:
				clearInstructionChecksums(farm, gradersShed);
				return storeInstructions(session, farm, farm.getPackInstructions());
			case AddPackingGroup:
			{
				PackInstructionGroup sent = read(data.get("packingGroup"), PackInstructionGroup.class);
				replace(farm.getPackingGroups(), g -> g.getId() != null && g.getId()
				                                                            .equals(sent.getId()), sent);
				return store(session, farm);
			}
			case ResetAllBlockChecksumsAction:
				farm.getBlocks()
				    .forEach(block -> block.getGraderChecksums()
				                           .clear());
				return store(session, farm);
			case DeleteBlock:
				if (!farm.getBlocks()
				         .removeIf(block -> Objects.equals(block.getId(), uuid(data.get("blockId")))))
				{
					return unknown(farmAction, "block " + data.get("blockId"));
				}
				return store(session, farm);
			case DeletePackInstructionAction:
			case MovePackInstructionToBlockAction:
			case SetPackInstructionChecksumsAction:
			case ResetPackInstructionChecksumsAction:
				return changeInstruction(session, action, farm, gradersShed);
			default:
				return shed == null ? unknown(farmAction, "packing shed " + request.getPackshedId()) : changeShed(session, action, farm, shed);
		}
	}

	private Uni<Void> changeShed(Mutiny.Session session, FarmIdentifiableAction<?> action, Farm<?> farm, PackingShed<?> shed)
	{
		UWEServerMessage request = action.getServerMessage();
		Map<String, Object> data = request.getData();
		switch (action.getFarmAction())
		{
			case SetSystemPackingShedAction:
				shed.setSystem(Boolean.parseBoolean(String.valueOf(action.getProperties()
				                                                         .get("isSystem"))));
				return store(session, farm);
			case AddServerAction:
			{
				Server sent = read(action.getProperties()
				                         .get("server"), Server.class);
				if (sent.getId() == null)
				{
					sent.setId(UUID.randomUUID());
				}
				Server stored = first(shed.getServers(), s -> Objects.equals(s.getServerNumber(), sent.getServerNumber()));
				boolean filled = sent.getGraders()
				                     .isEmpty() && sent.getFirstGrader() != null && sent.getLastGrader() != null;
				if (filled)
				{
					addGraders(sent, stored);
				}
				if (sent.getProperties() == null)
				{
					sent.setProperties(new UWEGraderConnectionProperties().configureForLora2());
				}
				boolean added = replace(shed.getServers(), s -> s == stored, sent);
				if (added || filled || sent.getGraderCount() == null)
				{
					sent.setGraderCount(sent.getGraders()
					                        .size());
				}
				return refreshAll(session, farm, shed).invoke(() -> {
					if (added)
					{
						UWEServerMessage created = new UWEServerMessage();
						UweServerMessagePropagation.populate(request, created, PropagationPolicy.SET_IF_ABSENT);
						created.getData()
						       .put("serverNumber", sent.getServerNumber());
						createdServerPublisher.publish(writeValueAsString(created));
					}
				});
			}
			case DeleteServerAction:
			{
				Server sent = read(action.getProperties()
				                         .get("server"), Server.class);
				if (sent == null || !shed.getServers()
				                         .removeIf(s -> Objects.equals(s.getServerNumber(), sent.getServerNumber())))
				{
					return unknown(action.getFarmAction(), "server " + (sent == null ? null : sent.getServerNumber()));
				}
				return refreshAll(session, farm, shed);
			}
			case AddScannerAction:
			{
				UWEGraderScannerDefinition sent = read(action.getProperties()
				                                             .get("scanner"), UWEGraderScannerDefinition.class);
				replace(shed.getScanners(), s -> Objects.equals(s.getId(), sent.getId()), sent);
				return store(session, farm);
			}
			case ResetBlockChecksumsAction:
			{
				// station-scoped: the block checksums of the graders at the station named
				List<Integer> graders = shed.getAllGraders()
				                            .stream()
				                            .filter(grader -> Objects.equals(grader.getStationNumber(), integer(data.get("stationNumber"))))
				                            .map(Grader::getGraderNumber)
				                            .toList();
				if (graders.isEmpty())
				{
					return unknown(action.getFarmAction(), "station " + data.get("stationNumber"));
				}
				farm.getBlocks()
				    .forEach(block -> block.getGraderChecksums()
				                           .keySet()
				                           .removeAll(graders));
				return store(session, farm);
			}
			case UpdateGraderAction:
			{
				Grader<?> grader = data.get("grader") != null ? read(data.get("grader"), Grader.class) : shed.getGrader(integer(data.get("graderNumber")));
				Server server = grader == null ? null : shed.getServer(shed.getGradersServerLocation()
				                                                               .get(grader.getGraderNumber()));
				if (server == null)
				{
					return unknown(action.getFarmAction(), "grader " + data.get("graderNumber"));
				}
				if (data.containsKey("updateWasteTare"))
				{
					grader.setWasteTare(Double.parseDouble(String.valueOf(data.get("updateWasteTare"))));
				}
				if (data.containsKey("updateFilter"))
				{
					grader.setFilter(integer(data.get("updateFilter")));
				}
				if (data.containsKey("display"))
				{
					grader.setStatsDisplayMode(integer(data.get("display")));
				}
				replace(server.getGraders(), g -> Objects.equals(g.getGraderNumber(), grader.getGraderNumber()), grader);
				return store(session, farm);
			}
			default:
				return unknown(action.getFarmAction(), "handling");
		}
	}

	/**
	 * The graders firstGrader to lastGrader of a sent server: the stored server's grader of each
	 * number, else a new one, enabled, at the stations from firstStation on (or at its own number).
	 */
	private static void addGraders(Server server, Server stored)
	{
		for (int number = server.getFirstGrader(); number <= server.getLastGrader(); number++)
		{
			int graderNumber = number;
			Grader<?> kept = stored == null ? null : first(stored.getGraders(), g -> Objects.equals(g.getGraderNumber(), graderNumber));
			if (kept != null)
			{
				server.getGraders()
				      .add(kept);
				continue;
			}
			Grader<?> grader = new Grader<>();
			grader.setId(UUID.randomUUID());
			grader.setGraderNumber(number);
			grader.setStationNumber(server.getFirstStation() == null ? number : server.getFirstStation() + number - server.getFirstGrader());
			grader.setEnabled(true);
			server.getGraders()
			      .add(grader);
		}
	}

	private Uni<Void> changeInstruction(Mutiny.Session session, FarmIdentifiableAction<?> action, Farm<?> farm, PackingShed<?> gradersShed)
	{
		Map<String, Object> data = action.getServerMessage()
		                                 .getData();
		Object id = action.getFarmAction() == FarmAction.DeletePackInstructionAction ? action.getProperties()
		                                                                                     .get("packInstructionId") : data.get("packInstructionId");
		PackInstruction instruction = farm.getPackInstruction(uuid(id));
		if (instruction == null)
		{
			return unknown(action.getFarmAction(), "pack instruction " + id);
		}
		switch (action.getFarmAction())
		{
			case DeletePackInstructionAction:
				instruction.setDeleted(true);
				instruction.setDeletedDate(LocalDateTime.now());
				break;
			case MovePackInstructionToBlockAction:
			{
				Block block = first(farm.getBlocks(), b -> Objects.equals(b.getId(), uuid(data.get("blockId"))));
				if (block == null)
				{
					return unknown(action.getFarmAction(), "block " + data.get("blockId"));
				}
				instruction.setBlockId(block.getId());
				break;
			}
			case SetPackInstructionChecksumsAction:
				instruction.addGraderChecksum(integer(data.get("graderNumber")), integer(data.get("receivedChecksum")));
				instruction.getMissingGraderInformation(gradersShed);
				break;
			default:
				instruction.getGraderChecksums()
				           .clear();
				instruction.getMissingGraderInformation(gradersShed);
		}
		return storeInstructions(session, farm, List.of(instruction));
	}

	/**
	 * The material's stored image re-encoded as CreateMaterial encodes a new one, with its new
	 * checksum; an image that cannot be decoded stays as it is.
	 */
	private Uni<Void> recompress(Mutiny.Session session, Farm<?> farm, UUID materialId, PackingShed<?> gradersShed)
	{
		Material<?> material = farm.getMaterialByID(materialId);
		MaterialImage<?> image = material == null ? null : material.getImages();
		if (image == null)
		{
			return unknown(FarmAction.RecompressMaterialImageAction, "material " + materialId);
		}
		return image.getResourceItem(session)
		            .chain(item -> item == null ? Uni.createFrom()
		                                             .nullItem() : item.getData(session))
		            .chain(bytes -> {
			            byte[] encoded;
			            try
			            {
				            encoded = bytes == null ? null : createMaterialListener.ensureUnderHexThreshold(materialsService, bytes, 5000);
			            }
			            catch (Exception e)
			            {
				            return Uni.createFrom()
				                      .failure(e);
			            }
			            if (encoded == null)
			            {
				            return unknown(FarmAction.RecompressMaterialImageAction, "decodable image of material " + materialId);
			            }
			            image.setChecksum(image.processImageForChecksum(materialsService.toGraderHex(encoded)
			                                                                            .getBytes(StandardCharsets.UTF_8)));
			            image.setChecksumTimestamp(LocalDateTime.now());
			            refresh(image, gradersShed);
			            MaterialCategory category = first(farm.getMaterialCategories(), c -> c.getMaterials()
			                                                                                 .contains(material));
			            return materialsService.createMaterialImage(session, farm.getName(), farm, category.getName(), material.getName(), material, image.getImageNumber(), image, encoded, system, identityToken)
			                                   .replaceWithVoid();
		            });
	}

	private Uni<Void> applyStaff(Mutiny.Session session, StaffIdentifiableAction<?> action, Farm<?> farm, List<PackingStaff> staff)
	{
		if (action.getStaffAction() == StaffAction.ResetAllStaffChecksums)
		{
			staff.forEach(member -> member.getGraderChecksums()
			                              .clear());
			return Multi.createFrom()
			            .iterable(staff)
			            .onItem()
			            .transformToUniAndConcatenate(member -> staffService.updateStaff(session, farm, member, system, identityToken))
			            .collect()
			            .asList()
			            .replaceWithVoid();
		}
		UUID staffId = uuid(action.getProperties()
		                          .get("staffId"));
		PackingStaff member = first(staff, s -> Objects.equals(s.getId(), staffId));
		if (member == null)
		{
			return unknown(action.getStaffAction(), "staff member " + staffId);
		}
		if (action.getStaffAction() == StaffAction.DeleteStaff)
		{
			return staffService.deleteStaff(session, farm, member, system, identityToken);
		}
		member.getGraderChecksums()
		      .clear();
		return staffService.updateStaff(session, farm, member, system, identityToken)
		                   .replaceWithVoid();
	}

	private Uni<Void> store(Mutiny.Session session, Farm<?> farm)
	{
		return farmService.updateFarm(session, farm.getId(), farm, system, identityToken)
		                  .replaceWithVoid();
	}

	/**
	 * Each instruction in its own row and in its farm's row.
	 */
	private Uni<Void> storeInstructions(Mutiny.Session session, Farm<?> farm, Collection<PackInstruction> instructions)
	{
		return Multi.createFrom()
		            .iterable(new ArrayList<>(instructions))
		            .onItem()
		            .transformToUniAndConcatenate(instruction -> packInstructionService.updatePackInstruction(session, farm.getName(), farm, instruction.getName(), instruction, system, identityToken))
		            .collect()
		            .asList()
		            .replaceWithVoid();
	}

	private static void clearMaterialChecksums(Farm<?> farm, PackingShed<?> gradersShed)
	{
		for (Material<?> material : farm.getAllMaterials())
		{
			if (material.getImages() != null)
			{
				material.getImages()
				        .getGraderChecksums()
				        .clear();
				refresh(material.getImages(), gradersShed);
			}
		}
	}

	private static void clearInstructionChecksums(Farm<?> farm, PackingShed<?> gradersShed)
	{
		for (PackInstruction instruction : farm.getPackInstructions())
		{
			instruction.getGraderChecksums()
			           .clear();
			instruction.getMissingGraderInformation(gradersShed);
		}
	}

	/**
	 * Every material image's and pack instruction's missing-grader information worked out again
	 * against the shed's graders, then stored.
	 */
	private Uni<Void> refreshAll(Mutiny.Session session, Farm<?> farm, PackingShed<?> gradersShed)
	{
		farm.getAllMaterials()
		    .forEach(material -> refresh(material.getImages(), gradersShed));
		farm.getPackInstructions()
		    .forEach(instruction -> instruction.getMissingGraderInformation(gradersShed));
		return storeInstructions(session, farm, farm.getPackInstructions()).chain(() -> store(session, farm));
	}

	/**
	 * The image's missing-grader information, worked out again against the shed's graders. No job
	 * sends file number 0 ("No Image") to a grader, so its image is left as it is.
	 */
	private static void refresh(MaterialImage<?> image, PackingShed<?> gradersShed)
	{
		if (image != null && !Objects.equals(image.getImageNumber(), 0))
		{
			image.getMissingGraderInformation(gradersShed);
		}
	}

	private static MaterialImage<?> image(Farm<?> farm, UUID materialId)
	{
		Material<?> material = farm.getMaterialByID(materialId);
		return material == null ? null : material.getImages();
	}

	/**
	 * Puts the item in place of the first one that is the same, else adds it; true when added.
	 */
	private static <T> boolean replace(List<T> items, Predicate<T> same, T item)
	{
		for (int at = 0; at < items.size(); at++)
		{
			if (same.test(items.get(at)))
			{
				items.set(at, item);
				return false;
			}
		}
		return items.add(item);
	}

	private static <T> T first(Collection<T> items, Predicate<T> test)
	{
		return items.stream()
		            .filter(test)
		            .findFirst()
		            .orElse(null);
	}

	private static Uni<Void> unknown(Object action, String what)
	{
		log.warn("{}: no {}; nothing changed", action, what);
		return Uni.createFrom()
		          .voidItem();
	}

	/**
	 * A value sent as JSON text, or as an object of that type or of its JSON shape.
	 */
	private <T> T read(Object value, Class<T> type)
	{
		try
		{
			return value instanceof String text ? mapper.readValue(text, type) : mapper.convertValue(value, type);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException("Cannot read a " + type.getSimpleName() + ": " + e.getOriginalMessage(), e);
		}
	}

	private static UUID uuid(Object value)
	{
		return value == null || value instanceof UUID ? (UUID) value : UUID.fromString(String.valueOf(value));
	}

	private static Integer integer(Object value)
	{
		return value == null ? null : Integer.valueOf(String.valueOf(value));
	}
}
