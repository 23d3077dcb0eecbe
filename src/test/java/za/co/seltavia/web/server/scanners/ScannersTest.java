/*
 * Checks the scanner list requests end to end over the test bus, against one farm stored once
 * before all tests. Each test sends a request to a queue from a new random socket id. fetch then
 * collects the DataToWebClient messages that contain that socket id and parses them as JSON trees,
 * so output from other tests on the shared bus is left out. The system-shed test sets the system
 * farm and shed ids and puts the old values back in a finally block, so later tests don't see this
 * farm as the system one.
 */
package za.co.seltavia.web.server.scanners;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScannersTest
{
	/**
	 * One mapper serves all parsing here, and it is used only through readTree.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Assigned once in storeFarm and read by every test. No test writes to it.
	 */
	private static Farm<?> farm;

	@BeforeAll
	static void storeFarm()
	{
		// The asserted COM port 410 depends on the farm built on base 400 carrying a scanner
		// there. The same ten-port offset shows in ServersTest, where base 420 gives a scanner on
		// 430.
		farm = TestData.store(TestData.farm(false, 400));
	}

	/**
	 * Sends a request from a new socket and returns what DataToWebClient got for that socket.
	 */
	private static List<JsonNode> fetch(String queue, UUID farmId, UUID shedId) throws Exception
	{
		// A fresh id per call is the only thing that links the reply messages to this request.
		String socket = UUID.randomUUID()
		                    .toString();
		UWEServerMessage request = new UWEServerMessage();
		request.setFarmId(farmId);
		request.setPackshedId(shedId);
		request.setSocketId(socket);
		// The reply must be "done" before the bus output is read, so a failing consumer fails here
		// instead of showing up as an empty list.
		assertEquals("done", TestBus.requestQueue(queue, TestData.json(request)));
		List<JsonNode> sent = new ArrayList<>();
		// Matching is a plain substring test on the raw JSON, so any message that mentions the
		// socket id anywhere is collected.
		for (String json : TestBus.sent("queue:DataToWebClient", String.class, json -> json.contains(socket)))
		{
			sent.add(JSON.readTree(json));
		}
		return sent;
	}

	@Test
	void theStatusListOfTheSystemShedIsSentWhenNoFarmIsNamed() throws Exception
	{
		// An anonymous instance with no overrides, so every call below uses the interface's own
		// default methods.
		IUWESystem system = new IUWESystem() {};
		// The current ids are saved first because the setters change what later callers read back,
		// and the finally block restores them.
		UUID farmBefore = system.getSystemFarmId();
		UUID shedBefore = system.getSystemPackingShedId();
		system.setSystemFarmId(farm.getId());
		system.setSystemPackingShedId(TestData.shed(farm)
		                                      .getId());
		try
		{
			// Farm and shed are both null, so the handler must fall back to the system ids set
			// above. farmId in the reply proves it picked this farm.
			JsonNode sent = fetch("ScannerStatusListDataFetch", null, null).get(0);
			assertEquals(farm.getId()
			                 .toString(), sent.path("farmId")
			                                  .asText());
			assertEquals("ScannerStatusListWebUpdates", sent.at("/data/listener-name")
			                                                 .asText());
			assertEquals(410, sent.at("/data/data/0/comPort")
			                      .asInt());
		}
		finally
		{
			system.setSystemFarmId(farmBefore);
			system.setSystemPackingShedId(shedBefore);
		}
	}

	@ParameterizedTest
	@CsvSource({"ScannersListDataFetch, ScannersListWebUpdates", "ScannerStatusListDataFetch, ScannerStatusListWebUpdates"})
	void eachScannersListGoesToItsGroup(String queue, String group) throws Exception
	{
		// Runs once for each CSV row. Both queues get the explicit farm and shed, and each reply
		// is checked for its own group name.
		JsonNode sent = fetch(queue, farm.getId(), TestData.shed(farm)
		                                                   .getId()).get(0);
		assertEquals(group, sent.path("groupName")
		                        .asText());
		assertEquals(410, sent.at("/data/data/0/comPort")
		                      .asInt());
	}

	@Test
	void anUnknownShedSendsNoListAndTheScannersListToastsIt() throws Exception
	{
		UUID unknown = UUID.randomUUID();
		// An unknown shed must send nothing to DataToWebClient. The toast is found by the unknown
		// id it contains and must report success as "false".
		assertTrue(fetch("ScannersListDataFetch", farm.getId(), unknown).isEmpty());
		assertEquals("false", JSON.readTree(TestBus.sent("queue:ToastsUpdate", String.class, json -> json.contains(unknown.toString()))
		                                           .get(0))
		                          .at("/data/success")
		                          .asText());
		// The status list must also send nothing for the unknown shed. No toast is checked for it.
		assertTrue(fetch("ScannerStatusListDataFetch", farm.getId(), unknown).isEmpty());
	}
}
