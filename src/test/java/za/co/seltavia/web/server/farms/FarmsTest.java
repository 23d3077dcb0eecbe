/*
 * Tests the farm requests CreateFarm, FarmDataFetch, FarmListDataFetch and SetSystemFarm over the
 * event bus, along with the pack instruction form of a new farm. What a request sends to a web
 * client is not taken from the reply. It is picked from the DataToWebClient messages that TestBus
 * records, by the socket id the test put on its request. That record lasts the whole run, so each
 * socket id is used only once. A failed request surfaces as the IllegalStateException that
 * TestBus.request throws.
 */
package za.co.seltavia.web.server.farms;

import com.guicedee.client.IGuiceContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.FarmDTO;
import za.co.uweassist.web.dto.FarmListDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;
import za.co.uweassist.web.dto.ServerDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarmsTest
{
	private static Farm<?> farm;
	private static PackInstruction live;

	/**
	 * A farm on COM 300/301 whose servers are stored out of order, with one live and one deleted
	 * pack instruction.
	 */
	@BeforeAll
	static void storeFarm()
	{
		// Base 300 puts the servers on COM 300 and 301 and the scanner on 310. Each farm built
		// with TestData.farm in these tests takes a different even base, so no two of them share a
		// port.
		farm = TestData.farm(false, 300);
		// Reversing stores server 2 ahead of server 1, so the data fetch test can check that they
		// come back sorted as 1, 2.
		Collections.reverse(TestData.shed(farm)
		                            .getServers());
		live = instruction("Live", false);
		farm.getPackInstructions()
		    .add(live);
		farm.getPackInstructions()
		    .add(instruction("Deleted", true));
		TestData.store(farm);
	}

	private static PackInstruction instruction(String name, boolean deleted)
	{
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		instruction.setName(name);
		instruction.setFileNumber(deleted ? 2 : 1);
		instruction.setDeleted(deleted);
		return instruction;
	}

	private static UWEServerMessage toWeb(String socketId)
	{
		// sent waits up to five seconds for a match. If none arrives, get(0) throws
		// IndexOutOfBoundsException rather than failing an assertion.
		return TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> socketId.equals(m.getSocketId()))
		              .get(0);
	}

	/**
	 * The new farm's material 0 serves the new-instruction form and an instruction created without
	 * images.
	 */
	@Test
	void createFarmStoresTheFarmWithTheDefaultCategoryAndItsNoImageMaterial() throws Exception
	{
		String name = "New farm " + UUID.randomUUID();
		UWEServerMessage message = new UWEServerMessage();
		message.getData()
		       .put("name", name);

		assertEquals("success", TestBus.request("CreateFarm", message));
		FarmListDTO listed = null;
		// The new farm may not be listed at once, so the list is fetched up to 50 times, 100 ms
		// apart. Each fetch uses a fresh socket id so that toWeb cannot return an earlier list.
		for (int attempt = 0; listed == null && attempt < 50; attempt++)
		{
			Thread.sleep(100);
			listed = farmList("h7-new-farm-" + attempt).stream()
			                                           .filter(dto -> name.equals(dto.getName()))
			                                           .findFirst()
			                                           .orElse(null);
		}
		assertTrue(listed != null, "the new farm is listed");
		// The predicate always passes, so this is a single read of the stored farm with no waiting
		// for a change.
		assertTrue(TestData.stored(listed.getId(), f -> true)
		                   .getMaterialCategory("Default Category") != null);

		UWEServerMessage form = new UWEServerMessage();
		form.setFarmId(listed.getId());
		form.setSocketId("h7-new-farm-form");
		assertEquals("success", TestBus.request("PackInstructionToWeb", form));
		// The form for a new farm starts with image 1 on file 0.
		assertEquals(0, ((PackInstructionDTO) toWeb("h7-new-farm-form").getData()
		                                                               .get("data")).getImage1()
		                                                                            .getFile());
		UWEServerMessage create = new UWEServerMessage();
		create.setFarmId(listed.getId());
		// Empty maps are given for all three images; a success reply shows the instruction is
		// created without any.
		create.getData()
		      .putAll(Map.of("name", "New", "image1", new HashMap<>(), "image2", new HashMap<>(), "image3", new HashMap<>()));
		assertEquals("success", TestBus.request("CreatePackInstruction", create));
	}

	@SuppressWarnings("unchecked")
	private static List<FarmListDTO> farmList(String socketId)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setSocketId(socketId);
		assertEquals("success", TestBus.request("FarmListDataFetch", message));
		// The list arrives under "data" in the message sent to the socket, while the reply body is
		// only "success".
		return (List<FarmListDTO>) toWeb(socketId).getData()
		                                          .get("data");
	}

	@Test
	void farmDataFetchSendsTheFarmWithoutDeletedInstructionsAndWithServersInOrder()
	{
		UWEServerMessage message = TestData.message(farm);
		message.setSocketId("h7-farm-data");

		assertEquals("success", TestBus.request("FarmDataFetch", message));
		UWEServerMessage sent = toWeb("h7-farm-data");
		FarmDTO dto = (FarmDTO) sent.getData()
		                            .get("data");
		assertEquals("FarmDataFetch", sent.getData()
		                                  .get("listener-name"));
		assertEquals("FarmDataFetch", sent.getGroupName());
		// The deleted instruction is left out, so only the live one's id remains.
		assertEquals(List.of(live.getId()), dto.getPackInstructions()
		                                       .stream()
		                                       .map(PackInstructionDTO::getId)
		                                       .toList());
		// The servers were stored as 2, 1 and are expected back as 1, 2.
		assertEquals(List.of(1, 2), dto.getPackingSheds()
		                               .get(0)
		                               .getServers()
		                               .stream()
		                               .map(ServerDTO::getServerNumber)
		                               .toList());
	}

	@Test
	void farmDataFetchFailsForAnUnknownFarm()
	{
		UWEServerMessage unknown = TestData.message(farm);
		unknown.setFarmId(UUID.randomUUID());
		unknown.setSocketId("h7-unknown-farm-data");
		// An IllegalStateException built from a cause takes the cause's toString, class name plus
		// text, as its message, hence the contains check.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("FarmDataFetch", unknown)).getMessage()
		                                                                                                      .contains("FarmDataFetch - "));
	}

	@Test
	void farmListDataFetchSendsEveryFarmSortedByName()
	{
		List<String> names = farmList("h7-farm-list").stream()
		                                             .map(FarmListDTO::getName)
		                                             .toList();
		assertEquals("FarmListWebUpdates", toWeb("h7-farm-list").getData()
		                                                        .get("listener-name"));
		assertTrue(names.contains(farm.getName()));
		// Comparing the names with a sorted copy checks their order without depending on which
		// other farms the run has stored.
		assertEquals(names.stream()
		                  .sorted()
		                  .toList(), names);
	}

	@Test
	void setSystemFarmMovesTheSystemFlagAndFailsForAnUnknownFarm()
	{
		Farm<?> previous = TestData.store(TestData.farm(true, 302));
		Farm<?> target = TestData.farm(false, 304);
		// The target's shed starts out as not system, so the request must set the flag on both the
		// farm and its shed.
		TestData.shed(target)
		        .setSystem(false);
		TestData.store(target);

		assertEquals("success", TestBus.request("SetSystemFarm", TestData.message(target)));
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		Farm<?> saved = TestData.inTransaction(session -> farms.getFarm(session, target.getId(), null));
		assertTrue(saved.isSystem());
		assertTrue(TestData.shed(saved)
		                   .isSystem());
		assertFalse(TestData.inTransaction(session -> farms.getFarm(session, previous.getId(), null))
		                    .isSystem());
		// An empty anonymous IUWESystem uses the interface's own getSystemFarmId, which should now
		// report the target.
		assertEquals(target.getId(), new IUWESystem() {}.getSystemFarmId());

		UWEServerMessage unknown = TestData.message(target);
		unknown.setFarmId(UUID.randomUUID());
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("SetSystemFarm", unknown)).getMessage()
		                                                                                                      .contains("Farm not found for ID"));
	}
}
