package za.co.seltavia.web.server.packinstructions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.BarcodeConfig;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.PackInstructionDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackInstructionsTest
{
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Farm<?> farm;
	private static PackInstruction live;
	private static PackInstruction deleted;

	/**
	 * A farm on COM 370/371 (both servers with properties) with a barcode config, the "no image"
	 * material 0, instruction 1 (grader 1 has it, 5 barcodes created today, stored in its own row too),
	 * a deleted instruction 2 and instruction 3 set without daily summaries, as a mapped form gives.
	 */
	@BeforeAll
	static void storeFarm()
	{
		farm = TestData.farm(false, 370);
		TestData.shed(farm)
		        .getServer(2)
		        .setProperties(new UWEGraderConnectionProperties<>().configureForLora2());
		BarcodeConfig barcodes = new BarcodeConfig();
		barcodes.setEngine("zpl");
		TestData.shed(farm)
		        .setBarcodeConfig(barcodes);
		Material<?> none = new Material<>();
		none.setId(UUID.randomUUID());
		none.setName("No image");
		MaterialImage<?> blank = new MaterialImage<>();
		blank.setId(UUID.randomUUID());
		blank.setImageNumber(0);
		none.setImages(blank);
		none.setCategory(farm.getMaterialCategory("Default Category"));
		none.getCategory()
		    .getMaterials()
		    .add(none);
		live = instruction("PI A", 1);
		live.addGraderChecksum(1, live.generateChecksum());
		BarcodeBatchSummary today = new BarcodeBatchSummary();
		today.setBarcodesCreated(5);
		live.getDailySummaries()
		    .put(LocalDate.now(), today);
		deleted = instruction("PI B", 2);
		deleted.setDeleted(true);
		instruction("PI C", 3).setDailySummaries(null);
		TestData.store(farm);
		TestData.insert("insert into pack_instruction (id, farm_id, data) values (:id, :farm, :data)",
		                Map.of("id", live.getId(), "farm", farm.getId(), "data", TestData.json(live)));
	}

	private static PackInstruction instruction(String name, int fileNumber)
	{
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		instruction.setName(name);
		instruction.setFileNumber(fileNumber);
		instruction.setBerryWeight(125);
		Material<?> one = farm.getMaterialByNumber(1);
		instruction.setImage1(one);
		instruction.setImage2(one);
		instruction.setImage3(one);
		farm.getPackInstructions()
		    .add(instruction);
		return instruction;
	}

	private static PackInstructionDTO[] selected(PackInstruction... instructions)
	{
		return Arrays.stream(instructions)
		             .map(instruction -> {
			             PackInstructionDTO dto = new PackInstructionDTO();
			             dto.setId(instruction.getId());
			             return dto;
		             })
		             .toArray(PackInstructionDTO[]::new);
	}

	/**
	 * Sends the message to the queue and returns what the queue listener sent to DataToWebClient for
	 * the socket.
	 */
	private static JsonNode queued(String queue, String socketId, Object... data) throws Exception
	{
		UWEServerMessage message = TestData.message(farm, data);
		message.setSocketId(socketId);
		assertEquals("done", TestBus.requestQueue(queue, TestData.json(message)));
		return JSON.readTree(TestBus.sent("queue:DataToWebClient", String.class, json -> json.contains("\"" + socketId + "\""))
		                            .get(0));
	}

	/**
	 * "COM<port> grader=<n>" of each command the COM-port stand-in wrote for this farm's ports in the
	 * group.
	 */
	private static List<String> commands(String group)
	{
		return TestBus.portLines("[" + group + "]")
		              .stream()
		              .filter(line -> line.startsWith("COM370 ") || line.startsWith("COM371 "))
		              .map(line -> line.substring(0, line.indexOf(' ')) + " " + Arrays.stream(line.split(" "))
		                                                                              .filter(word -> word.startsWith("grader="))
		                                                                              .findFirst()
		                                                                              .orElseThrow())
		              .sorted()
		              .toList();
	}

	@Test
	void barcodeSetupDataFetchSendsTheShedsBarcodeSetup() throws Exception
	{
		JsonNode sent = queued("BarcodeSetupDataFetch", "h7-barcode-setup");
		assertEquals("barcode-setup-service", sent.at("/data/listener-name")
		                                          .asText());
		assertEquals("zpl", sent.at("/data/data/engine")
		                        .asText());
	}

	@Test
	void barcodeCreateToWebSendsTheFormForTheInstruction() throws Exception
	{
		JsonNode sent = queued("BarcodeCreateToWeb", "h7-barcode-create", "packInstructionId", live.getId()
		                                                                                            .toString());
		assertEquals("barcode-create-service", sent.at("/data/listener-name")
		                                           .asText());
		assertEquals(2, sent.at("/data/data/barcodeCount")
		                    .asInt());
		assertEquals(live.getId()
		                 .toString(), sent.at("/data/data/packInstructionDataType/id")
		                                  .asText());
	}

	@Test
	void packInstructionsListDataFetchSendsTheLiveInstructionsWithTodaysSummary() throws Exception
	{
		JsonNode sent = queued("PackInstructionsListDataFetch", "h7-instructions");
		assertEquals("PackInstructionsListWebUpdates", sent.get("groupName")
		                                                   .asText());
		assertEquals(List.of(1, 3), List.of(sent.at("/data/data/0/fileNumber")
		                                        .asInt(), sent.at("/data/data/1/fileNumber")
		                                                      .asInt()));
		assertEquals(2, sent.at("/data/data")
		                    .size());
		assertEquals(5, sent.at("/data/data/0/summary/barcodesCreated")
		                    .asInt());
	}

	@Test
	void createPackInstructionStoresTheInstructionAtTheNextFileNumber() throws Exception
	{
		Farm<?> target = TestData.store(TestData.farm(false, 375));
		Map<String, Object> image = new HashMap<>(Map.of("id", target.getMaterialByNumber(1)
		                                                             .getId()
		                                                             .toString(), "file", 1));

		assertEquals("success", TestBus.request("CreatePackInstruction", TestData.message(target, "name", "New", "image1", image, "image2", image, "image3", image)));
		String row = TestData.inTransaction(session -> session.createNativeQuery("select data from pack_instruction where farm_id = :farm", String.class)
		                                                      .setParameter("farm", target.getId())
		                                                      .getSingleResult());
		JsonNode stored = JSON.readTree(row);
		assertEquals("New", stored.get("name")
		                          .asText());
		assertEquals(1, stored.get("fileNumber")
		                      .asInt());
		assertEquals(1, TestBus.farmUpdates(target.getId(), FarmAction.AddPackInstructionAction)
		                       .size());
	}

	@Test
	void deletePackInstructionAsksToDeleteOnlyAStoredInstruction()
	{
		assertEquals("success", TestBus.request("DeletePackInstruction", TestData.message(farm, "packInstructionId", live.getId()
		                                                                                                                  .toString())));
		assertEquals("success", TestBus.request("DeletePackInstruction", TestData.message(farm, "packInstructionId", deleted.getId()
		                                                                                                                     .toString())));
		assertEquals(List.of(live.getId()
		                         .toString()), TestBus.farmUpdates(farm.getId(), FarmAction.DeletePackInstructionAction)
		                                              .stream()
		                                              .map(update -> update.getProperties()
		                                                                   .get("packInstructionId"))
		                                              .toList());
	}

	@Test
	void movePackInstructionToBlockSendsOneMoveForEachSelectedInstruction()
	{
		assertEquals("success", TestBus.request("MovePackInstructionToBlock", TestData.message(farm, "selectedInstructions", selected(live, deleted))));
		assertEquals(Set.of(live.getId()
		                        .toString(), deleted.getId()
		                                            .toString()), TestBus.farmUpdates(farm.getId(), FarmAction.MovePackInstructionToBlockAction)
		                                                                 .stream()
		                                                                 .map(update -> update.getServerMessage()
		                                                                                      .getData()
		                                                                                      .get("packInstructionId"))
		                                                                 .collect(Collectors.toSet()));

		UWEServerMessage empty = TestData.message(farm, "selectedInstructions", selected());
		empty.setFarmId(UUID.randomUUID());
		assertEquals("success", TestBus.request("MovePackInstructionToBlock", empty));
		assertTrue(TestBus.farmUpdates(empty.getFarmId(), FarmAction.MovePackInstructionToBlockAction)
		                  .isEmpty());
	}

	@Test
	void packInstructionToWebSendsANewInstructionWithTheDefaults()
	{
		UWEServerMessage message = TestData.message(farm);
		message.setSocketId("h7-instruction-form");

		assertEquals("success", TestBus.request("PackInstructionToWeb", message));
		UWEServerMessage sent = TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> "h7-instruction-form".equals(m.getSocketId()))
		                               .get(0);
		PackInstructionDTO dto = (PackInstructionDTO) sent.getData()
		                                                  .get("data");
		assertEquals("pack-instruction-create-service", sent.getData()
		                                                    .get("listener-name"));
		assertEquals(4.5, dto.getTokenEkwRate());
		assertEquals(1, dto.getUnitsPerBox());
		assertEquals(0, dto.getImage1()
		                   .getFile());
	}

	@ParameterizedTest
	@CsvSource({"ResetAllPackInstructionChecksum, ResetAllPackInstructionChecksumsAction",
			"ResetPackInstructionChecksum, ResetPackInstructionChecksumsAction"})
	void resetChecksumsSendTheirFarmUpdate(String address, FarmAction action)
	{
		assertEquals("success", TestBus.request(address, TestData.message(farm, "packInstructionId", live.getId()
		                                                                                                .toString())));
		assertEquals(live.getId()
		                 .toString(), TestBus.farmUpdates(farm.getId(), action)
		                                     .get(0)
		                                     .getServerMessage()
		                                     .getData()
		                                     .get("packInstructionId"));
	}

	@Test
	void savePackInstructionSuccessRecordsTheGradersChecksum()
	{
		SavePackInstructionSingleCommandAcknowledge ack = new SavePackInstructionSingleCommandAcknowledge();
		ack.setGraderNumber(2);
		ack.setContentString2("" + live.getChecksum());
		SavePackInstructionSingleCommand sent = new SavePackInstructionSingleCommand(3000, 2, 5000, 2, 370, 1);
		sent.setFileIndex(1);

		assertEquals("success", TestBus.request("SavePackInstructionSuccess", TestData.message(farm, "message", ack, "originatingMessage", sent)));
		FarmIdentifiableAction<?> update = TestBus.farmUpdates(farm.getId(), FarmAction.SetPackInstructionChecksumsAction)
		                                          .get(0);
		assertEquals(Map.of("packInstructionId", live.getId(), "receivedChecksum", "" + live.getChecksum(), "graderNumber", 2), update.getServerMessage()
		                                                                                                                           .getData());
		Farm<?> cached = IGuiceContext.get(IFarmService.class)
		                              .getFarm(farm.getId(), null, null);
		assertEquals(live.getChecksum(), cached.getPackInstruction(live.getId())
		                                       .getGraderChecksums()
		                                       .get(2));
	}

	@Test
	void setPackInstructionQueuesItPerPortForTheEnabledGradersMissingIt()
	{
		assertEquals("success", TestBus.request("SetPackInstruction", TestData.message(farm, "packInstructionId", live.getId()
		                                                                                                             .toString())));
		assertEquals(List.of("COM370 grader=2", "COM371 grader=3"), commands("Set Pack Instruction PI A"));
	}

	@Test
	void setAllPackInstructionsQueuesTheLiveSelectedInstructionsPerPort()
	{
		assertEquals("success", TestBus.request("SetAllPackInstructions", TestData.message(farm, "selectedInstructions", selected(live, deleted))));
		assertEquals(List.of("COM370 grader=2", "COM371 grader=3"), commands("Set All Pack Instructions"));
	}

	@Test
	void anUnknownShedOrAMissingInstructionIdFails()
	{
		UWEServerMessage unknownShed = TestData.message(farm, "packInstructionId", live.getId()
		                                                                               .toString());
		unknownShed.setPackshedId(UUID.randomUUID());
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("SetPackInstruction", unknownShed)).getMessage()
		                                                                                                             .contains("Packing shed not found"));
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("DeletePackInstruction", TestData.message(farm))).getMessage()
		                                                                                                                           .contains("DeletePackInstruction - "));
	}
}
