/*
 * Checks the packing-shed addresses: creating a shed, the follow-up steps after creation, the
 * dashboard config fetch, the shed list, switching the system shed and the failure messages.
 * storeFarm stores one shared farm for the fetch and switch tests, while the two creation tests
 * store their own farms on other port numbers. Replies to the web client are found by socket id
 * through toWeb, so each test sends from its own socket id. failure turns an expected
 * IllegalStateException into its message for substring checks.
 */
package za.co.seltavia.web.server.packingsheds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.dashboards.DashboardTypes;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.PackingShedDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackingShedsTest
{
	private static Farm<?> farm;
	/**
	 * Built with only an id and a name, without a system flag, default config or servers. It
	 * serves as the shed with no default config and as the shed that becomes the system shed.
	 */
	private static PackingShed<?> second;

	/**
	 * A farm on COM 340/341 whose system shed has a default dashboard config, and a second shed
	 * built as CreatePackingShed builds one.
	 */
	@BeforeAll
	static void storeFarm()
	{
		farm = TestData.farm(false, 340);
		DashboardConfig config = new DashboardConfig();
		config.setId(UUID.randomUUID());
		// Only the system shed gets a default config, and only its id is set here.
		TestData.shed(farm)
		        .setDefaultConfig(config);
		second = new PackingShed<>().setId(UUID.randomUUID())
		                            .setName("Shed 2");
		farm.getPackingSheds()
		    .add(second);
		TestData.store(farm);
	}

	private static UWEServerMessage toWeb(String socketId)
	{
		// Takes the first DataToWebClient message sent to the given socket; the test fails if none
		// was sent.
		return TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> socketId.equals(m.getSocketId()))
		              .get(0);
	}

	private static String failure(String address, UWEServerMessage message)
	{
		return assertThrows(IllegalStateException.class, () -> TestBus.request(address, message)).getMessage();
	}

	@Test
	void createPackingShedStoresANewSystemShedWithFourServers()
	{
		Farm<?> own = TestData.store(TestData.farm(false, 345));
		UWEServerMessage message = TestData.message(own, "packingShedName", "Shed 3");
		// The shed id is cleared, so the new shed's id is read back from the AddPackingShedAction
		// farm update instead.
		message.setPackshedId(null);

		assertEquals("success", TestBus.request("CreatePackingShed", message));
		UUID shedId = TestBus.farmUpdates(own.getId(), FarmAction.AddPackingShedAction)
		                     .get(0)
		                     .getServerMessage()
		                     .getPackshedId();
		// The condition asks for the farm once the new shed exists with all four servers.
		PackingShed<?> shed = TestData.stored(own.getId(), f -> f.getPackingShed(shedId) != null && f.getPackingShed(shedId)
		                                                                                              .getServers()
		                                                                                              .size() == 4)
		                              .getPackingShed(shedId);
		assertEquals("Shed 3", shed.getName());
		assertTrue(shed.isSystem());
		// Sorted because only the set of numbers 1 to 4 is checked, not their order.
		assertEquals(List.of(1, 2, 3, 4), shed.getServers()
		                                      .stream()
		                                      .map(Server::getServerNumber)
		                                      .sorted()
		                                      .toList());
	}

	@Test
	void createdPackingShedListsTheShedsAndAsksForFourServers()
	{
		Farm<?> own = TestData.store(TestData.farm(false, 350));
		UWEServerMessage message = TestData.message(own, "packingShedName", "Shed 1");
		message.setSocketId("h7-created-shed");

		assertEquals("success", TestBus.request("CreatedPackingShed", message));
		// Each CreateServer message for this farm carries a Server under "server", and one for
		// each number 1 to 4 is expected.
		List<Integer> servers = TestBus.sent("CreateServer", UWEServerMessage.class, m -> own.getId()
		                                                                                    .equals(m.getFarmId()))
		                               .stream()
		                               .map(m -> ((Server) m.getData()
		                                                    .get("server")).getServerNumber())
		                               .sorted()
		                               .toList();
		assertEquals(List.of(1, 2, 3, 4), servers);
		assertEquals("PackingShedListWebUpdates", toWeb("h7-created-shed").getData()
		                                                                  .get("listener-name"));
		// Exactly one PlanFirstSession request is expected for the new shed's farm.
		assertEquals(1, TestBus.sent("PlanFirstSession", UWEServerMessage.class, m -> own.getId()
		                                                                                 .equals(m.getFarmId()))
		                       .size());
	}

	@Test
	void dashboardConfigDataFetchSendsTheShedDefaultOfTheAskedType()
	{
		// "Barcode" here gives DashboardTypes.Barcode, while "Scale" in the next test gives
		// DashboardTypes.Scales.
		Map<String, Object> storage = new HashMap<>(Map.of("scaleOrBarcode", "Barcode"));
		// No shed is chosen beyond what TestData.message sets. The config expected back is the
		// default on TestData.shed(farm).
		UWEServerMessage message = TestData.message(farm, "sessionstorage", storage);
		message.setSocketId("h7-dashboard");

		assertEquals("success", TestBus.request("DashboardConfigDataFetch", message));
		UWEServerMessage sent = toWeb("h7-dashboard");
		DashboardConfig config = (DashboardConfig) sent.getData()
		                                               .get("data");
		assertEquals("dashboard-config-service", sent.getData()
		                                             .get("listener-name"));
		assertEquals(TestData.shed(farm)
		                     .getDefaultConfig()
		                     .getId(), config.getId());
		// The type follows the session storage value, since storeFarm sets only the config's id.
		assertEquals(DashboardTypes.Barcode, config.getType());
	}

	@Test
	void dashboardConfigDataFetchSendsANewShedItsEmptyDefault()
	{
		Map<String, Object> storage = new HashMap<>(Map.of("scaleOrBarcode", "Scale"));
		UWEServerMessage message = TestData.message(farm, "sessionstorage", storage);
		// The second shed has no default config, yet a config of the asked type is still sent.
		message.setPackshedId(second.getId());
		message.setSocketId("h7-new-shed-dashboard");

		assertEquals("success", TestBus.request("DashboardConfigDataFetch", message));
		assertEquals(DashboardTypes.Scales, ((DashboardConfig) toWeb("h7-new-shed-dashboard").getData()
		                                                                                      .get("data")).getType());
	}

	@Test
	void packingShedsListDataFetchSendsTheFarmsSheds()
	{
		UWEServerMessage message = TestData.message(farm);
		message.setSocketId("h7-sheds");

		assertEquals("success", TestBus.request("PackingShedsListDataFetch", message));
		UWEServerMessage sent = toWeb("h7-sheds");
		@SuppressWarnings("unchecked")
		List<PackingShedDTO> sheds = (List<PackingShedDTO>) sent.getData()
		                                                       .get("data");
		// Here the group name sits on the message itself rather than as a listener-name entry in
		// its data.
		assertEquals("PackingShedListWebUpdates", sent.getGroupName());
		// Both sheds come back in the farm's order: first the one from TestData.farm, then the one
		// storeFarm added.
		assertEquals(List.of("Shed 1", "Shed 2"), sheds.stream()
		                                               .map(PackingShedDTO::getName)
		                                               .toList());
	}

	@Test
	void setSystemPackingShedFlagsTheShedAndUnflagsTheOldOne()
	{
		UWEServerMessage message = TestData.message(farm);
		message.setPackshedId(second.getId());

		assertEquals("success", TestBus.request("SetSystemPackingShed", message));
		// The condition asks for the farm once the second shed is flagged and the first is not.
		Farm<?> stored = TestData.stored(farm.getId(), f -> f.getPackingShed(second.getId())
		                                                     .isSystem() && !TestData.shed(f)
		                                                                             .isSystem());
		Map<UUID, Boolean> flags = stored.getPackingSheds()
		                                 .stream()
		                                 .collect(Collectors.toMap(PackingShed::getId, PackingShed::isSystem));
		// Exactly two sheds, with only the second flagged.
		assertEquals(Map.of(second.getId(), true, TestData.shed(farm)
		                                                  .getId(), false), flags);
	}

	@Test
	void unknownFarmOrShedAndAMissingShedNameFail()
	{
		UWEServerMessage unknownFarm = TestData.message(farm);
		unknownFarm.setFarmId(UUID.randomUUID());
		// A random farm id matches no farm.
		assertTrue(failure("PackingShedsListDataFetch", unknownFarm).contains("Farm not found"));

		UWEServerMessage unknownShed = TestData.message(farm);
		unknownShed.setPackshedId(UUID.randomUUID());
		assertTrue(failure("DashboardConfigDataFetch", unknownShed).contains("Packing shed not found"));

		// Without a packingShedName, both creation addresses fail with a message containing the
		// address name followed by a dash.
		assertTrue(failure("CreatePackingShed", TestData.message(farm)).contains("CreatePackingShed - "));
		assertTrue(failure("CreatedPackingShed", TestData.message(farm)).contains("CreatedPackingShed - "));
	}
}
