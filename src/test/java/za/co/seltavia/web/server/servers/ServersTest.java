/*
 * Exercises the server handlers over the test bus, against farms stored through TestData. message
 * builds a request for a farm's shed with a fresh socket id and extra data. Requests go either to
 * a route through TestBus.request or to a queue through requestQueue, and queued and dto pick the
 * output back out by that socket id. Tests that change stored state build their own farm on a
 * separate base port, so the shared farm keeps its two servers and scanner for the other tests.
 * Stored results are read back through TestData.stored, with a predicate that describes the
 * expected state.
 */
package za.co.seltavia.web.server.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.ServerDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A farm with servers 1 and 2 on COM 420 and 421 and a scanner on COM 430.
 */
class ServersTest
{
	/**
	 * Used only for readTree, through read.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Farm<?> farm;

	@BeforeAll
	static void storeFarm()
	{
		// Stored once and never changed by any test. Every test that writes builds its own farm.
		farm = TestData.store(TestData.farm(false, 420));
	}

	/**
	 * Each call makes a new random socket id, so two messages built from the same farm still have
	 * separate output.
	 */
	private static UWEServerMessage message(Farm<?> of, Map<String, Object> data)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(of.getId());
		message.setPackshedId(TestData.shed(of)
		                              .getId());
		message.setSocketId(UUID.randomUUID()
		                        .toString());
		// The entries are copied into the message's own data map, so the immutable Map.of
		// arguments are never changed.
		message.getData()
		       .putAll(data);
		return message;
	}

	/**
	 * The queue messages sent to the queue for the request's socket.
	 */
	private static List<JsonNode> queued(String queue, UWEServerMessage request)
	{
		List<JsonNode> sent = new ArrayList<>();
		// The filter is a substring test on the raw JSON, so it picks up any message on that queue
		// that mentions the socket id.
		TestBus.sent("queue:" + queue, String.class, json -> json.contains(request.getSocketId()))
		       .forEach(json -> sent.add(read(json)));
		return sent;
	}

	/**
	 * Returns the queue's reply object. The tests compare it with "done".
	 */
	private static Object requestQueue(String queue, UWEServerMessage request)
	{
		return TestBus.requestQueue(queue, TestData.json(request));
	}

	/**
	 * Turns readTree's checked exception into an unchecked one, so read can be called inside the
	 * forEach lambda in queued.
	 */
	private static JsonNode read(String json)
	{
		try
		{
			return JSON.readTree(json);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A server without a connection, listed between servers 1 and 2, is passed over.
	 */
	@Test
	void aComPortStatusUpdateRepublishesTheServerOnThatPort()
	{
		// Own farm on base 490, so its servers sit on 490 and 491 and the shared farm is not
		// touched.
		Farm<?> own = TestData.farm(false, 490);
		// Index 1 places the connectionless server 3 before server 2 in list order, so a search by
		// port reaches it first.
		TestData.shed(own)
		        .getServers()
		        .add(1, TestData.server(3, 0, null, 5)
		                        .setConnection(null));
		TestData.store(own);
		// Port 491 belongs to server 2. The request reports Idle, yet the assertion below expects
		// server 2 to be stored as Silent.
		UWEServerMessage request = message(own, Map.of("newStatus", "Idle", "connection", new ComPortConnection<>(491, ComPortType.Device)));
		assertEquals("success", TestBus.request("ComPortStatusUpdate", request));
		assertEquals(ComPortStatus.Silent, TestData.shed(TestData.stored(own.getId(), f -> TestData.shed(f)
		                                                                                            .getServer(2)
		                                                                                            .getStatus() == ComPortStatus.Silent))
		                                           .getServer(2)
		                                           .getStatus());
	}

	@Test
	void createServerStoresTheNumberedServerWithItsGradersAndRegistersItsPortAndFailsWhereAScannerHasIt()
	{
		// Own farm on base 445. Its servers are cleared, so the server created without a number is
		// expected to become server 1.
		Farm<?> own = TestData.farm(false, 445);
		TestData.shed(own)
		        .getServers()
		        .clear();
		TestData.store(own);
		// First grader 1 to last grader 3 should yield three enabled graders, numbered 1, 2 and 3,
		// and a grader count of 3.
		Server server = new Server().setConnection(new ComPortConnection<>(425, ComPortType.Device))
		                            .setFirstGrader(1)
		                            .setLastGrader(3);
		UWEServerMessage request = message(own, Map.of("server", server));
		assertEquals("success", TestBus.request("CreateServer", request));
		Server stored = TestData.shed(TestData.stored(own.getId(), f -> TestData.shed(f)
		                                                                        .getServer(1) != null))
		                        .getServer(1);
		assertEquals(List.of(425, 3), List.of(stored.getConnection()
		                                            .getComPort(), stored.getGraderCount()));
		assertEquals(List.of(1, 2, 3), stored.getGraders()
		                                     .stream()
		                                     .filter(Grader::isEnabled)
		                                     .map(Grader::getGraderNumber)
		                                     .toList());
		// Finds the RegisterComPort message by socket id and checks that it carries the server's
		// port, 425.
		assertEquals(425, TestBus.sent("RegisterComPort", UWEServerMessage.class, m -> request.getSocketId()
		                                                                                      .equals(m.getSocketId()))
		                         .get(0)
		                         .getData()
		                         .get("comPort"));
		// Properties were not given in the request, yet the stored server must have them.
		assertTrue(stored.getProperties() != null);

		// Sent again without graders, the server keeps its stored graders and gains the new one.
		Server edited = new Server().setServerNumber(1)
		                            .setConnection(new ComPortConnection<>(425, ComPortType.Device))
		                            .setFirstGrader(1)
		                            .setLastGrader(4);
		assertEquals("success", TestBus.request("CreateServer", message(own, Map.of("server", edited))));
		Server replaced = TestData.shed(TestData.stored(own.getId(), f -> TestData.shed(f)
		                                                                          .getServer(1)
		                                                                          .getGraders()
		                                                                          .size() == 4))
		                          .getServer(1);
		// The ids of the first three graders must match the ones stored before. This shows the old
		// graders were kept as they were and not rebuilt, with grader 4 added after them.
		assertEquals(stored.getGraders()
		                   .stream()
		                   .map(Grader::getId)
		                   .toList(), replaced.getGraders()
		                                      .subList(0, 3)
		                                      .stream()
		                                      .map(Grader::getId)
		                                      .toList());
		assertEquals(4, replaced.getGraderCount());

		// Port 455 is this farm's scanner port (base 445 plus 10), so CreateServer must refuse it.
		UWEServerMessage onScannerPort = message(own, Map.of("server", new Server().setConnection(new ComPortConnection<>(455, ComPortType.Device))));
		assertTrue(failure(() -> TestBus.request("CreateServer", onScannerPort)).contains("CreateServer - Scanner COM port conflict: 455"));
		// No RegisterComPort may be sent for the refused request, so the conflict check must come
		// before registration.
		assertTrue(TestBus.sent("RegisterComPort", UWEServerMessage.class, m -> onScannerPort.getSocketId()
		                                                                                     .equals(m.getSocketId()))
		                  .isEmpty());

		// A server without a connection has no port for a scanner to hold.
		UWEServerMessage withoutConnection = message(own, Map.of("server", new Server()));
		// The registration is still sent for a server without a connection, and it carries port 0.
		assertEquals("success", TestBus.request("CreateServer", withoutConnection));
		assertEquals(0, TestBus.sent("RegisterComPort", UWEServerMessage.class, m -> withoutConnection.getSocketId()
		                                                                                              .equals(m.getSocketId()))
		                       .get(0)
		                       .getData()
		                       .get("comPort"));
	}

	@Test
	void createdServerToastsAndSendsTheServersList()
	{
		// The server number from the data shows up in the toast body.
		UWEServerMessage request = message(farm, Map.of("serverNumber", 3));
		assertEquals("done", requestQueue("CreatedServer", request));
		assertEquals("The new server 3 has been added to the packing shed", queued("ToastsUpdate", request).get(0)
		                                                                                                    .at("/data/body")
		                                                                                                    .asText());
		// Exactly one list refresh is queued for this socket after the toast.
		assertEquals(1, queued("ServersListDataFetch", request).size());
	}

	@Test
	void serversListDataFetchSendsTheShedsServersByNumber()
	{
		// A new farm on base 480, so the list holds exactly its servers 1 and 2.
		UWEServerMessage request = message(TestData.store(TestData.farm(false, 480)), Map.of());
		assertEquals("done", requestQueue("ServersListDataFetch", request));
		JsonNode list = queued("DataToWebClient", request).get(0);
		assertEquals("ServersListWebUpdates", list.path("groupName")
		                                          .asText());
		// Entries 0 and 1 must be servers 1 and 2, in that order.
		assertEquals(List.of(1, 2), List.of(list.at("/data/data/0/serverNumber")
		                                        .asInt(), list.at("/data/data/1/serverNumber")
		                                                      .asInt()));
	}

	@Test
	void theServerStatusListIsSentSortedByNumber()
	{
		UWEServerMessage request = message(farm, Map.of());
		assertEquals("done", requestQueue("ServerStatusListDataFetch", request));
		JsonNode list = queued("DataToWebClient", request).get(0);
		assertEquals("ServerStatusListWebUpdates", list.at("/data/listener-name")
		                                               .asText());
		// The first entry, server 1, reports two active graders, and the second entry is server 2.
		assertEquals(2, list.at("/data/data/0/graderActiveCount")
		                    .asInt());
		assertEquals(2, list.at("/data/data/1/serverNumber")
		                    .asInt());
	}

	@Test
	void serverPropertiesAreSentByServerIdOrComPortAndAnUnknownServerToasts()
	{
		// The server id is sent as a string.
		UWEServerMessage byId = message(farm, Map.of("serverId", TestData.shed(farm)
		                                                                  .getServer(1)
		                                                                  .getId()
		                                                                  .toString()));
		assertEquals("done", requestQueue("ServerPropertiesToWeb", byId));
		// A timeout of 5000 is the value that the properties of server 1 carry.
		assertEquals(5000, queued("DataToWebClient", byId).get(0)
		                                                  .at("/data/data/generalMessageTimeout")
		                                                  .asInt());

		// The port is given as the string "420", which is server 1's port. It must still be found.
		UWEServerMessage byPort = message(farm, Map.of("comPort", "420"));
		assertEquals("done", requestQueue("ServerPropertiesToWeb", byPort));
		assertEquals("uwe-server-properties-service", queued("DataToWebClient", byPort).get(0)
		                                                                               .at("/data/listener-name")
		                                                                               .asText());

		// A well-formed id that matches no server answers "done" but sends a failure toast
		// instead.
		UWEServerMessage unknown = message(farm, Map.of("serverId", UUID.randomUUID()
		                                                                .toString()));
		assertEquals("done", requestQueue("ServerPropertiesToWeb", unknown));
		assertEquals("Server Properties Fetch Failed", queued("ToastsUpdate", unknown).get(0)
		                                                                              .at("/data/header")
		                                                                              .asText());
	}

	/**
	 * An unknown shed or a malformed server id toasts instead of sending the properties.
	 */
	@ParameterizedTest
	@CsvSource({"true, comPort, 420", "false, serverId, not-a-uuid"})
	void serverPropertiesForAnUnknownShedOrAMalformedServerIdToast(boolean unknownShed, String key, String value)
	{
		// Row "true" keeps a valid port and swaps in an unknown shed after message has set the
		// real one. Row "false" keeps the real shed and sends an id that isn't a UUID.
		UWEServerMessage request = message(farm, Map.of(key, value));
		if (unknownShed)
		{
			request.setPackshedId(UUID.randomUUID());
		}
		assertEquals("done", requestQueue("ServerPropertiesToWeb", request));
		assertEquals("false", queued("ToastsUpdate", request).get(0)
		                                                   .at("/data/success")
		                                                   .asText());
	}

	@Test
	void serverToWebSendsTheNamedServerOrANewOneWithDefaults()
	{
		// Server 2 exists, so its own number must come back.
		UWEServerMessage existing = message(farm, Map.of("serverId", TestData.shed(farm)
		                                                                      .getServer(2)
		                                                                      .getId()
		                                                                      .toString()));
		assertEquals("success", TestBus.request("ServerToWeb", existing));
		assertEquals(2, dto(existing).getServerNumber());

		// Without a serverId, a new server is made, numbered 3 (after 1 and 2), with a default
		// baud rate of 9600 and a default timeout of 5000.
		UWEServerMessage created = message(farm, Map.of());
		assertEquals("success", TestBus.request("ServerToWeb", created));
		ServerDTO dto = dto(created);
		assertEquals(3, dto.getServerNumber());
		assertEquals(9600, dto.getConnection()
		                      .getBaudRate());
		assertEquals(5000, dto.getProperties()
		                      .getGeneralMessageTimeout());
	}

	/**
	 * Unlike queued, this reads the route "DataToWebClient" without the "queue:" prefix, as
	 * UWEServerMessage objects. That lets the data entry be cast straight to ServerDTO.
	 */
	private static ServerDTO dto(UWEServerMessage request)
	{
		UWEServerMessage sent = TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> request.getSocketId()
		                                                                                           .equals(m.getSocketId()))
		                               .get(0);
		assertEquals("uwe-server-create-service", sent.getData()
		                                              .get("listener-name"));
		return (ServerDTO) sent.getData()
		                       .get("data");
	}

	@Test
	void deleteServerClosesItsPortDisablesItsGradersAndSendsTheDelete()
	{
		// Own farm on base 440. Server 1 is marked Running before it is stored, so the delete
		// action must show its port forced to Offline.
		Farm<?> other = TestData.farm(false, 440);
		TestData.shed(other)
		        .getServer(1)
		        .getConnection()
		        .setComPortStatus(ComPortStatus.Running);
		TestData.store(other);
		UWEServerMessage request = message(other, Map.of("serverNumber", 1));
		assertEquals("done", requestQueue("DeleteServer", request));
		JsonNode action = queued("FarmUpdate", request).get(0);
		assertEquals("DeleteServerAction", action.path("farmAction")
		                                         .asText());
		// The server is stored inside the action as a JSON string, so it is parsed a second time.
		JsonNode server = read(action.at("/properties/server")
		                             .asText());
		assertEquals(440, server.at("/connection/comPort")
		                        .asInt());
		assertEquals("Offline", server.at("/connection/comPortStatus")
		                              .asText());
		// Both graders of the deleted server must be present and disabled.
		assertTrue(server.path("graders")
		                 .size() == 2 && !server.at("/graders/0/enabled")
		                                        .asBoolean() && !server.at("/graders/1/enabled")
		                                                               .asBoolean());
		// Once server 1 is gone from storage, only server 2 may remain.
		assertEquals(List.of(2), TestData.shed(TestData.stored(other.getId(), f -> TestData.shed(f)
		                                                                                   .getServer(1) == null))
		                                 .getServers()
		                                 .stream()
		                                 .map(Server::getServerNumber)
		                                 .toList());
	}

	@Test
	void aScannerComPortStatusUpdateRepublishesTheScanner()
	{
		// The connection is a plain map holding only port 430, the shared farm's scanner port.
		UWEServerMessage request = message(farm, Map.of("newStatus", "Running", "connection", Map.of("comPort", 430)));
		assertEquals("done", requestQueue("ScannerComPortStatusUpdate", request));
		JsonNode action = queued("FarmUpdate", request).get(0);
		assertEquals("AddScannerAction", action.path("farmAction")
		                                       .asText());
		JsonNode scanner = read(action.at("/properties/scanner")
		                              .asText());
		// The port, the port status and the scanner status must all show the new status, Running.
		assertEquals(List.of(430, "Running", "Running"), List.of(scanner.path("comPort")
		                                                                .asInt(), scanner.path("comPortStatus")
		                                                                                 .asText(), scanner.path("status")
		                                                                                                   .asText()));
		// The stored scanner must also carry Running, not just the published action.
		assertEquals("Running", TestData.shed(TestData.stored(farm.getId(), f -> "Running".equals(TestData.shed(f)
		                                                                                                 .getScanners()
		                                                                                                 .get(0)
		                                                                                                 .getStatus())))
		                                .getScanners()
		                                .get(0)
		                                .getStatus());
	}

	@Test
	void messagingServerStartedIsConsumed()
	{
		// The only check is that the queue takes the message and answers "done".
		assertEquals("done", requestQueue("MessagingServerStarted", message(farm, Map.of())));
	}

	@Test
	void anUnknownFarmOrShedOrAMissingServerFails()
	{
		UWEServerMessage unknownFarm = message(farm, Map.of());
		// A random farm id must fail with the farm-not-found text.
		unknownFarm.setFarmId(UUID.randomUUID());
		assertTrue(failure(() -> TestBus.request("ServerToWeb", unknownFarm)).contains("ServerToWeb - Farm not found"));
		UWEServerMessage unknownServerShed = message(farm, Map.of());
		unknownServerShed.setPackshedId(UUID.randomUUID());
		// For an unknown shed only the route prefix is checked, not the rest of the text.
		assertTrue(failure(() -> TestBus.request("ServerToWeb", unknownServerShed)).contains("ServerToWeb - "));
		assertTrue(failure(() -> TestBus.request("ServerToWeb", message(farm, Map.of("serverId", UUID.randomUUID()
		                                                                                             .toString())))).contains("ServerToWeb - Server not found"));

		// Port 420 belongs to a real server, but the shed is unknown. The failure must name the
		// packing shed and must not mention Scanner.
		UWEServerMessage unknownShed = message(farm, Map.of("newStatus", "Idle", "connection", new ComPortConnection<>(420, ComPortType.Device)));
		unknownShed.setPackshedId(UUID.randomUUID());
		String failure = failure(() -> TestBus.request("ComPortStatusUpdate", unknownShed));
		assertTrue(failure.contains("ComPortStatusUpdate - Packing shed not found") && !failure.contains("Scanner"));

		// CreateServer without a server, and CreatedServer without a serverNumber, must both fail
		// with their route prefix.
		assertTrue(failure(() -> TestBus.request("CreateServer", message(farm, Map.of()))).contains("CreateServer - "));
		assertTrue(failure(() -> requestQueue("CreatedServer", message(farm, Map.of()))).contains("CreatedServer - "));
	}

	/**
	 * The request must throw IllegalStateException. Any other exception, or none, fails the test,
	 * and the message is returned for the contains checks.
	 */
	private static String failure(org.junit.jupiter.api.function.Executable request)
	{
		return assertThrows(IllegalStateException.class, request).getMessage();
	}
}
