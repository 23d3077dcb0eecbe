/*
 * Checks the pack instruction addresses: the barcode forms, the instruction list and form sent to
 * the web client, creating, deleting and moving instructions, clearing and storing grader
 * checksums, and queuing instructions to graders over their COM ports. stored(base) builds and
 * stores a farm with three instructions in set states on the ports base and base + 1. The shared
 * farm on 370 is built once, and tests that change instructions build their own farm on another
 * base. Queue addresses take the message as JSON text and answer through queue:DataToWebClient,
 * which queued parses, while the direct addresses answer through DataToWebClient messages. Grader
 * commands are checked through the port lines of a command group, which commands reduces to port
 * and grader.
 */
package za.co.seltavia.web.server.packinstructions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.farms.Block;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.BarcodeConfig;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;
import za.co.uweassist.web.dto.PackInstructionDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackInstructionsTest
{
	/**
	 * Parses the JSON text that the queue listeners send.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Farm<?> farm;
	private static PackInstruction live;
	private static PackInstruction deleted;

	@BeforeAll
	static void storeFarm()
	{
		farm = stored(370);
		// Looked up by file number: 1 is "PI A" and 2 is the deleted "PI B", as the commands for
		// live are grouped under "PI A".
		live = farm.getPackInstruction(1);
		deleted = farm.getPackInstruction(2);
	}

	/**
	 * A farm on COM base/base + 1 (both servers with properties) with a barcode config, the "no
	 * image" material 0, instruction 1 (grader 1 has it, 5 barcodes created today, stored in its own
	 * row too), a deleted instruction 2 and instruction 3 set without daily summaries, as a mapped
	 * form gives.
	 */
	private static Farm<?> stored(int comPortBase)
	{
		Farm<?> farm = TestData.farm(false, comPortBase);
		// Server 2 gets connection properties here. The test for a server without properties
		// clears them again on its own farm.
		TestData.shed(farm)
		        .getServer(2)
		        .setProperties(new UWEGraderConnectionProperties<>().configureForLora2());
		BarcodeConfig barcodes = new BarcodeConfig();
		barcodes.setEngine("zpl");
		TestData.shed(farm)
		        .setBarcodeConfig(barcodes);
		// Material 0 has one image numbered 0 and is linked to "Default Category" both ways:
		// through its category and through the category's materials list.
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
		PackInstruction live = instruction(farm, "PI A", 1);
		// Grader 1 gets the instruction's own checksum, so it counts as having it. The set
		// commands go to graders 2 and 3 only, and after grader 2 saves, the form lists 3 and 4 as
		// missing.
		live.addGraderChecksum(1, live.generateChecksum());
		BarcodeBatchSummary today = new BarcodeBatchSummary();
		today.setBarcodesCreated(5);
		// Keyed by today's date, so the list fetch reports these 5 as the day's barcodes.
		live.getDailySummaries()
		    .put(LocalDate.now(), today);
		instruction(farm, "PI B", 2).setDeleted(true);
		// Summaries are null, not an empty map, and the list fetch still sends this instruction.
		instruction(farm, "PI C", 3).setDailySummaries(null);
		TestData.store(farm);
		// Instruction 1 is also written to its own pack_instruction row as JSON. The delete test
		// expects a farm update only for the instruction that has such a row.
		TestData.insert("insert into pack_instruction (id, farm_id, data) values (:id, :farm, :data)",
		                Map.of("id", live.getId(), "farm", farm.getId(), "data", TestData.json(live)));
		return farm;
	}

	private static PackInstruction instruction(Farm<?> farm, String name, int fileNumber)
	{
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		instruction.setName(name);
		instruction.setFileNumber(fileNumber);
		instruction.setBerryWeight(125);
		// Every instruction built here uses material 1 for all three images.
		Material<?> one = farm.getMaterialByNumber(1);
		instruction.setImage1(one);
		instruction.setImage2(one);
		instruction.setImage3(one);
		farm.getPackInstructions()
		    .add(instruction);
		return instruction;
	}

	/**
	 * Builds DTOs carrying only the id. With no arguments it gives an empty array, as the move
	 * test uses.
	 */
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
		// The data arguments go to TestData.message unchanged; callers pass them as key and value
		// pairs.
		UWEServerMessage message = TestData.message(farm, data);
		message.setSocketId(socketId);
		assertEquals("done", TestBus.requestQueue(queue, TestData.json(message)));
		// The socket id is matched with its quotes, so it is found only as a whole JSON string
		// value.
		return JSON.readTree(TestBus.sent("queue:DataToWebClient", String.class, json -> json.contains("\"" + socketId + "\""))
		                            .get(0));
	}

	/**
	 * "COM<port> grader=<n>" of each command the COM-port stand-in wrote for this farm's ports in the
	 * group.
	 */
	private static List<String> commands(String group)
	{
		// Keeps the bracketed group's lines for COM370 and COM371, the shared farm's ports, and
		// cuts each to its port and first grader word. For example, a line starting "COM370 " with
		// the word "grader=2" becomes "COM370 grader=2". A line without a grader word makes
		// orElseThrow fail the test, and sorting makes the result independent of queue order.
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
		// The engine set on the shed's barcode config in stored comes back here.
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

	@ParameterizedTest
	@ValueSource(strings = {"BarcodeSetupDataFetch", "BarcodeCreateToWeb"})
	void aBarcodeFormForAnUnknownFarmToasts(String queue) throws Exception
	{
		// Only the farm id is unknown; the instruction id is the shared farm's.
		UWEServerMessage message = TestData.message(farm, "packInstructionId", live.getId()
		                                                                          .toString());
		message.setFarmId(UUID.randomUUID());
		// The queue listener still answers "done" and reports the failure as a toast instead of
		// throwing.
		assertEquals("done", TestBus.requestQueue(queue, TestData.json(message)));
		// The toast is picked out by the unknown farm id, and its data.success is read as text.
		assertEquals("false", JSON.readTree(TestBus.sent("queue:ToastsUpdate", String.class, json -> json.contains(message.getFarmId()
		                                                                                                                  .toString()))
		                                           .get(0))
		                          .at("/data/success")
		                          .asText());
	}

	@Test
	void packInstructionsListDataFetchSendsTheLiveInstructionsWithTodaysSummary() throws Exception
	{
		JsonNode sent = queued("PackInstructionsListDataFetch", "h7-instructions");
		assertEquals("PackInstructionsListWebUpdates", sent.get("groupName")
		                                                   .asText());
		// The deleted instruction 2 is left out, so files 1 and 3 are sent in that order and there
		// are only two entries.
		assertEquals(List.of(1, 3), List.of(sent.at("/data/data/0/fileNumber")
		                                        .asInt(), sent.at("/data/data/1/fileNumber")
		                                                      .asInt()));
		assertEquals(2, sent.at("/data/data")
		                    .size());
		assertEquals(5, sent.at("/data/data/0/summary/barcodesCreated")
		                    .asInt());
	}

	@Test
	void createPackInstructionStoresTheInstructionAtTheNextFileNumber()
	{
		// A fresh farm with no instructions, so the next file number is 1.
		Farm<?> target = TestData.store(TestData.farm(false, 375));
		// Each image is a map of material id and file number.
		Map<String, Object> image = new HashMap<>(Map.of("id", target.getMaterialByNumber(1)
		                                                             .getId()
		                                                             .toString(), "file", 1));

		assertEquals("success", TestBus.request("CreatePackInstruction", TestData.message(target, "name", "New", "image1", image, "image2", image, "image3", image)));
		// The condition asks for the farm once its first instruction has a checksum.
		PackInstruction stored = TestData.stored(target.getId(), f -> !f.getPackInstructions()
		                                                                .isEmpty() && f.getPackInstructions()
		                                                                               .get(0)
		                                                                               .getChecksum() != null)
		                                 .getPackInstructions()
		                                 .get(0);
		Integer checksum = stored.getChecksum();
		// The stored checksum must match one generated again from the stored instruction.
		assertEquals(List.of("New", 1, stored.generateChecksum()), List.of(stored.getName(), stored.getFileNumber(), checksum));
	}

	/**
	 * A farm import and an edit carry the instruction's own file number: slot 1 is updated in place,
	 * no instruction is added or renumbered.
	 */
	@ParameterizedTest
	@CsvSource({"true, 610", "false, 615"})
	void createPackInstructionKeepsTheFileNumberItCarries(boolean imported, int comPortBase)
	{
		Farm<?> own = stored(comPortBase);
		UUID slot = own.getPackInstruction(1)
		               .getId();
		Map<String, Object> image = new HashMap<>(Map.of("id", own.getMaterialByNumber(1)
		                                                          .getId()
		                                                          .toString(), "file", 1));
		UWEServerMessage message = TestData.message(own, "name", "Renamed", "fileNumber", "1", "image1", image, "image2", image, "image3", image);
		// An import sends fromFarmImport true and an edit sends the slot's id; either way the
		// message carries file number 1.
		message.getData()
		       .put(imported ? "fromFarmImport" : "id", imported ? true : slot.toString());

		assertEquals("success", TestBus.request("CreatePackInstruction", message));
		// The condition asks for the farm once the slot's instruction carries the new name.
		Farm<?> stored = TestData.stored(own.getId(), f -> "Renamed".equals(f.getPackInstruction(slot)
		                                                                     .getName()));
		// Ids and file numbers are unchanged and in the same order. Had a new instruction taken
		// file 1, the old ids would pair with 2, 3 and 4.
		assertEquals(List.of(slot + " 1", own.getPackInstruction(2)
		                                     .getId() + " 2", own.getPackInstruction(3)
		                                                         .getId() + " 3"), stored.getPackInstructions()
		                                                                                 .stream()
		                                                                                 .map(instruction -> instruction.getId() + " " + instruction.getFileNumber())
		                                                                                 .toList());
		assertEquals("Renamed", stored.getPackInstruction(1)
		                              .getName());
	}

	@Test
	void deletePackInstructionDeletesOnlyAStoredInstruction()
	{
		Farm<?> own = stored(380);
		UUID stored = own.getPackInstruction(1)
		                 .getId();
		// Instruction 1 has its own pack_instruction row and instruction 3 does not, yet both
		// deletes answer success.
		assertEquals("success", TestBus.request("DeletePackInstruction", TestData.message(own, "packInstructionId", stored.toString())));
		assertEquals("success", TestBus.request("DeletePackInstruction", TestData.message(own, "packInstructionId", own.getPackInstruction(3)
		                                                                                                               .getId()
		                                                                                                               .toString())));
		assertTrue(TestData.stored(own.getId(), f -> f.getPackInstruction(stored)
		                                              .isDeleted())
		                   .getPackInstruction(stored)
		                   .isDeleted());
		// Only instruction 1's delete appears as a DeletePackInstructionAction farm update.
		assertEquals(List.of(stored.toString()), TestBus.farmUpdates(own.getId(), FarmAction.DeletePackInstructionAction)
		                                                .stream()
		                                                .map(update -> update.getProperties()
		                                                                     .get("packInstructionId"))
		                                                .toList());
	}

	@Test
	void movePackInstructionToBlockMovesEachSelectedInstruction()
	{
		Farm<?> own = stored(385);
		Block block = new Block();
		block.setId(UUID.randomUUID());
		own.getBlocks()
		   .add(block);
		TestData.store(own);
		// Instruction 2 is deleted yet is moved too; instruction 3 is not selected.
		assertEquals("success", TestBus.request("MovePackInstructionToBlock", TestData.message(own, "selectedInstructions", selected(own.getPackInstruction(1), own.getPackInstruction(2)),
		                                                                                         "blockId", block.getId()
		                                                                                                         .toString())));
		Farm<?> stored = TestData.stored(own.getId(), f -> block.getId()
		                                                         .equals(f.getPackInstruction(2)
		                                                                  .getBlockId()) && block.getId()
		                                                                                         .equals(f.getPackInstruction(1)
		                                                                                                  .getBlockId()));
		// In file order: 1 and 2 are in the new block, and 3 still has none.
		assertEquals(Arrays.asList(block.getId(), block.getId(), null), stored.getPackInstructions()
		                                                                      .stream()
		                                                                      .map(PackInstruction::getBlockId)
		                                                                      .toList());

		// An empty selection on a farm id that exists nowhere still answers success and publishes
		// no move update.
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
		// A new instruction's defaults are a token rate of 4.5, one unit per box, and image 1 at
		// file 0, the image number of the "No image" material from stored.
		assertEquals(4.5, dto.getTokenEkwRate());
		assertEquals(1, dto.getUnitsPerBox());
		assertEquals(0, dto.getImage1()
		                   .getFile());
	}

	@ParameterizedTest
	@CsvSource({"ResetAllPackInstructionChecksum, 390, true", "ResetPackInstructionChecksum, 395, false"})
	void resetChecksumsClearTheGradersChecksums(String address, int comPortBase, boolean all)
	{
		Farm<?> own = stored(comPortBase);
		// Instruction 3 gets a checksum for grader 1 so the two addresses differ. Both clear
		// instruction 1, only the reset-all clears instruction 3, and instruction 2 never had one.
		own.getPackInstruction(3)
		   .addGraderChecksum(1, 7);
		TestData.store(own);
		// Both addresses get the same message naming instruction 1.
		assertEquals("success", TestBus.request(address, TestData.message(own, "packInstructionId", own.getPackInstruction(1)
		                                                                                               .getId()
		                                                                                               .toString())));
		Farm<?> stored = TestData.stored(own.getId(), f -> f.getPackInstruction(1)
		                                                    .getGraderChecksums()
		                                                    .isEmpty());
		// One map per instruction, in file order.
		assertEquals(List.of(Map.of(), Map.of(), all ? Map.of() : Map.of(1, 7)), stored.getPackInstructions()
		                                                                                .stream()
		                                                                                .map(PackInstruction::getGraderChecksums)
		                                                                                .toList());
	}

	@Test
	void savePackInstructionSuccessStoresTheGradersChecksum()
	{
		Farm<?> own = stored(405);
		PackInstruction instruction = own.getPackInstruction(1);
		SavePackInstructionSingleCommandAcknowledge ack = new SavePackInstructionSingleCommandAcknowledge();
		ack.setGraderNumber(2);
		// Grader 2 acknowledges with the instruction's checksum as text in content string 2.
		ack.setContentString2("" + instruction.getChecksum());
		SavePackInstructionSingleCommand sent = new SavePackInstructionSingleCommand(3000, 2, 5000, 2, 405, 1);
		// File index 1 points the acknowledgement at instruction 1.
		sent.setFileIndex(1);

		assertEquals("success", TestBus.request("SavePackInstructionSuccess", TestData.message(own, "message", ack, "originatingMessage", sent)));
		// Grader 2's checksum is added beside grader 1's from stored.
		assertEquals(Map.of(1, instruction.getChecksum(), 2, instruction.getChecksum()), TestData.stored(own.getId(), f -> f.getPackInstruction(1)
		                                                                                                                    .getGraderChecksums()
		                                                                                                                    .containsKey(2))
		                                                                                         .getPackInstruction(1)
		                                                                                         .getGraderChecksums());

		UWEServerMessage form = TestData.message(own, "packInstructionId", instruction.getId()
		                                                                            .toString());
		form.setSocketId("h7-saved-instruction");
		// The form for the saved instruction is fetched to see which graders still lack it.
		assertEquals("success", TestBus.request("PackInstructionToWeb", form));
		PackInstructionDTO dto = (PackInstructionDTO) TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> "h7-saved-instruction".equals(m.getSocketId()))
		                                                     .get(0)
		                                                     .getData()
		                                                     .get("data");
		// Graders 1 and 2 now hold the checksum, so the form reports 3 and 4 as missing.
		assertEquals(List.of(3, 4), dto.getMissingGraderInformation()
		                               .stream()
		                               .map(missing -> missing.getGraderNumber())
		                               .toList());
	}

	@Test
	void setPackInstructionQueuesItPerPortForTheEnabledGradersMissingIt()
	{
		assertEquals("success", TestBus.request("SetPackInstruction", TestData.message(farm, "packInstructionId", live.getId()
		                                                                                                             .toString())));
		// Grader 1 already has the checksum, so grader 2 is queued on COM370 and grader 3 on
		// COM371.
		assertEquals(List.of("COM370 grader=2", "COM371 grader=3"), commands("Set Pack Instruction PI A"));
	}

	@Test
	void setAllPackInstructionsQueuesTheLiveSelectedInstructionsPerPort()
	{
		// The deleted instruction is dropped from the selection, so the same graders get commands
		// as when setting instruction 1 alone.
		assertEquals("success", TestBus.request("SetAllPackInstructions", TestData.message(farm, "selectedInstructions", selected(live, deleted))));
		assertEquals(List.of("COM370 grader=2", "COM371 grader=3"), commands("Set All Pack Instructions"));
	}

	/**
	 * Grader 3 sits on server 2, which has no connection properties: its command takes the default
	 * timing.
	 */
	@ParameterizedTest
	@CsvSource({"SetPackInstruction, Set Pack Instruction PI A, 620", "SetAllPackInstructions, Set All Pack Instructions, 625"})
	void aGraderOnAServerWithoutConnectionPropertiesGetsTheInstruction(String address, String group, int comPortBase)
	{
		Farm<?> own = stored(comPortBase);
		// Server 2 loses its connection properties before the farm is stored again.
		TestData.shed(own)
		        .getServer(2)
		        .setProperties(null);
		TestData.store(own);
		PackInstruction instruction = own.getPackInstruction(1);

		// Both ways of naming the instruction are sent, so one message serves either address.
		assertEquals("success", TestBus.request(address, TestData.message(own, "packInstructionId", instruction.getId()
		                                                                                              .toString(), "selectedInstructions", selected(instruction))));
		// Server 2's port is base + 1, for example COM621 for base 620, and grader 3's command
		// must still reach it.
		assertTrue(TestBus.portLines("[" + group + "]")
		                  .stream()
		                  .anyMatch(line -> line.startsWith("COM" + (comPortBase + 1) + " ") && line.contains("grader=3")));
	}

	@Test
	void anUnknownShedOrAMissingInstructionIdFails()
	{
		UWEServerMessage unknownShed = TestData.message(farm, "packInstructionId", live.getId()
		                                                                               .toString());
		unknownShed.setPackshedId(UUID.randomUUID());
		// The shed is checked even though the farm and the instruction exist.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("SetPackInstruction", unknownShed)).getMessage()
		                                                                                                             .contains("Packing shed not found"));
		// With no packInstructionId, the message contains the address name and a dash.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("DeletePackInstruction", TestData.message(farm))).getMessage()
		                                                                                                                           .contains("DeletePackInstruction - "));
	}
}
