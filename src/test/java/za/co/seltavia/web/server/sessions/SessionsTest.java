/*
 * Drives the server's packing-session listeners through TestBus. One farm and session are stored
 * once before all tests, and the tests check the replies each listener sends to DataToWebClient
 * for the requesting socket. For the persisting listeners, they also check what the services read
 * back in a new transaction. Each request gets a fresh random socket id from message(), so sent()
 * picks out only that request's replies even though all tests share the bus and the stored farm.
 * Tests that need other data store their own session or farm instead of changing the shared one.
 * The system-session test puts the global system session id back in a finally block.
 */
package za.co.seltavia.web.server.sessions;

import com.guicedee.client.IGuiceContext;
import com.jwebmp.core.base.ajax.AjaxResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Farms with a stored packing session: line "Line 1" holds stations 3 and 4, line "Line 2"
 * stations 1 and 2, and an empty line; station 1 weighed 10 units of 25 kg for one pack
 * instruction, all by staff member 7 on one timesheet; the shed's session metadata lists it.
 */
class SessionsTest
{
	private static Farm<?> farm;
	/**
	 * Its id is what the report assertions expect as the first element of weighedRow, the report
	 * id.
	 */
	private static PackingSession<?> session;

	@BeforeAll
	static void storeSession()
	{
		farm = TestData.farm(false, 460);
		session = storeSession(farm);
	}

	private static PackingSession<?> storeSession(Farm<?> farm)
	{
		TestData.store(farm);
		PackingSession<?> session = TestData.session(farm);
		List<Station<?>> stations = session.getLines()
		                                   .get(0)
		                                   .getStations();
		SessionLine second = new SessionLine();
		second.setId(UUID.randomUUID());
		second.setName("Line 2");
		second.getStations()
		      .addAll(stations.subList(0, 2));
		stations.subList(0, 2)
		        .clear();
		SessionLine empty = new SessionLine();
		empty.setId(UUID.randomUUID());
		session.getLines()
		       .addAll(List.of(second, empty));
		// One pack instruction id keys the same 10 x 25 totals in the session's results, in
		// station 1's results and, through storeTimesheet, in staff 7's timesheet.
		UUID instruction = UUID.randomUUID();
		session.getScaleResults()
		       .put(instruction, weighed());
		second.getStations()
		      .get(0)
		      .getScaleResults()
		      .put(instruction, weighed());
		// Stored only after the reshaping, so the stored session has the three lines and the scale
		// results.
		TestData.store(session);
		storeTimesheet(session, instruction);
		// Marked as not the system session; setSystemPackingSessionMarksOnlyThatSession later
		// flags it.
		storeMetaData(farm, session.getId(), false);
		return session;
	}

	/**
	 * A timesheet of staff member 7 at station 1, weighed() for each of the instructions.
	 */
	private static void storeTimesheet(PackingSession<?> session, UUID... instructions)
	{
		PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
		timesheet.setId(UUID.randomUUID());
		timesheet.setPackingSessionId(session.getId());
		timesheet.setStationNumber(1);
		timesheet.setStaffMemberNumber(7);
		// With no instructions the timesheet has no scale results. The waste test passes two,
		// which gives staff 7 two Scale rows.
		for (UUID instruction : instructions)
		{
			timesheet.getScaleResults()
			         .put(instruction, weighed());
		}
		// The session id goes both into the packing_session_id column and into the JSON data.
		TestData.insert("insert into staff_timesheet (id, packing_session_id, data) values (:id, :session, :data)",
		                Map.of("id", timesheet.getId(), "session", session.getId(), "data", TestData.json(timesheet)));
	}

	/**
	 * A new object on each call, so the session, station and timesheet never share one mutable
	 * totals instance. The reports turn these into count 10.0 and weight 25.0.
	 */
	private static ScaleTotalsType weighed()
	{
		ScaleTotalsType totals = new ScaleTotalsType();
		totals.setTotalWeighedCount(10);
		totals.setTotalWeighedWeight(25);
		return totals;
	}

	/**
	 * Adds a session_metadata row under the farm's shed. Passing system=true stages an earlier
	 * system session, which SetSystemPackingSession must then clear.
	 */
	private static void storeMetaData(Farm<?> farm, UUID sessionId, boolean system)
	{
		PackingSessionMetaDataDTO meta = new PackingSessionMetaDataDTO();
		meta.setPackingSessionId(sessionId);
		meta.setSystem(system);
		TestData.insert("insert into session_metadata (packing_session_id, packshed_id, data) values (:id, :shed, :data)",
		                Map.of("id", sessionId, "shed", TestData.shed(farm)
		                                                        .getId(), "data", TestData.json(meta)));
	}

	/**
	 * Targets the farm and its shed; sessionId may be null, as the whole-shed season report
	 * request passes. The random socket id is what sent() and the TestBus.sent filters match on.
	 */
	private static UWEServerMessage message(Farm<?> farm, UUID sessionId)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farm.getId());
		message.setPackshedId(TestData.shed(farm)
		                              .getId());
		message.setPackingSessionId(sessionId);
		message.setSocketId(UUID.randomUUID()
		                        .toString());
		return message;
	}

	/**
	 * The data sent to DataToWebClient for the request's socket under the listener name.
	 */
	private static <T> T sent(UWEServerMessage request, String listener, Class<T> type)
	{
		// Keeps only DataToWebClient messages for this socket whose "listener-name" equals
		// listener and whose "data" entry is of the type, then casts the first. If none match,
		// get(0) throws IndexOutOfBoundsException and the test fails.
		return type.cast(TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> request.getSocketId()
		                                                                                    .equals(m.getSocketId()) && type.isInstance(m.getData()
		                                                                                                                                 .get("data")) && listener.equals(m.getData()
		                                                                                                                                                                   .get("listener-name")))
		                  .get(0)
		                  .getData()
		                  .get("data"));
	}

	/**
	 * The report's weighed row: session name, staff number, count and kg.
	 */
	private static List<Object> weighedRow(SessionReportDTO report)
	{
		// Checks that the first scale-or-barcode entry counted the 10 weighed units before the
		// flattened rows are read.
		assertEquals(10.0, report.getScaleOrBarcode()
		                         .get(0)
		                         .getSessionResults()
		                         .getCount());
		// Takes the first row of type "Scale". orElseThrow fails the test with
		// NoSuchElementException when the report has none.
		FlattenedSeasonRowDTO row = report.getSeasonRows()
		                                  .stream()
		                                  .filter(r -> "Scale".equals(r.getType()))
		                                  .findFirst()
		                                  .orElseThrow();
		// The staff number comes back as the string "7" while count and weight are doubles, so a
		// match reads [session id, "7", 10.0, 25.0].
		return List.of(report.getId(), row.getStaffNumber(), row.getCount(), row.getWeight());
	}

	@Test
	void theSessionIsSentWithItsLinesInStationOrder()
	{
		UWEServerMessage request = message(farm, session.getId());
		assertEquals("success", TestBus.request("PackingSessionDataFetch", request));
		PackingSessionDTO dto = sent(request, "PackingSessionDataFetch", PackingSessionDTO.class);
		assertEquals(List.of("Line 2", "Line 1"), dto.getLines()
		                                             .stream()
		                                             .map(l -> l.getName())
		                                             .toList());
	}

	@Test
	void drillableResultsSendTheSessionReport()
	{
		UWEServerMessage request = message(farm, session.getId());
		// The bus answer is only "success"; the report itself goes to the socket and is read back
		// with sent().
		assertEquals("success", TestBus.request("session-drillable-results", request));
		assertEquals(List.of(session.getId(), "7", 10.0, 25.0), weighedRow(sent(request, "session-drillable-results", SessionReportDTO.class)));
	}

	@Test
	void drillableResultsCountAStationsWasteOnceOverThePackInstructions()
	{
		// A separate session, so the shared one keeps no waste.
		PackingSession<?> wasted = TestData.session(farm);
		WasteTotalsType waste = new WasteTotalsType();
		waste.setUnitCount(3);
		waste.setTotalWasteWeight(6);
		// Station 0 of the first line gets 3 wasted units weighing 6 in total.
		wasted.getLines()
		      .get(0)
		      .getStations()
		      .get(0)
		      .setWasteResult(waste);
		UUID apples = UUID.randomUUID();
		UUID pears = UUID.randomUUID();
		wasted.getScaleResults()
		      .put(apples, weighed());
		wasted.getScaleResults()
		      .put(pears, weighed());
		TestData.store(wasted);
		// Staff 7 has results for both instructions, so the report gets one Scale row per
		// instruction.
		storeTimesheet(wasted, apples, pears);
		UWEServerMessage request = message(farm, wasted.getId());
		assertEquals("success", TestBus.request("session-drillable-results", request));
		List<FlattenedSeasonRowDTO> rows = sent(request, "session-drillable-results", SessionReportDTO.class).getSeasonRows()
		                                                                                                    .stream()
		                                                                                                    .filter(r -> "Scale".equals(r.getType()))
		                                                                                                    .toList();
		assertEquals(2, rows.size());
		// If each row carried the station's full waste, the sums would be 6 and 12. The expected
		// 3.0 and 6.0 show the waste is counted once across the two rows.
		assertEquals(List.of(3.0, 6.0), List.of(rows.stream()
		                                            .mapToDouble(FlattenedSeasonRowDTO::getTotalWasteCount)
		                                            .sum(), rows.stream()
		                                                        .mapToDouble(FlattenedSeasonRowDTO::getTotalWasteWeight)
		                                                        .sum()));
	}

	@Test
	void seasonSessionPersistStoresTheSessionReportInTheSeason()
	{
		assertEquals("success", TestBus.request("SeasonSessionPersist", message(farm, session.getId())));
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		// The farm is reloaded by id before its shed is taken, so the season is looked up from
		// stored data rather than the in-memory farm.
		SeasonReportDTO season = TestData.inTransaction(s -> IGuiceContext.get(ISeasonDataService.class)
		                                                                  .getSeasonData(s, TestData.shed(farms.getFarm(farm.getId(), null, null))));
		assertEquals(List.of(session.getId(), "7", 10.0, 25.0), weighedRow(season.getSessionReports()
		                                                                          .get(0)));

		// Once the season is migrated, a later session is added to its map.
		ISeasonDataService seasons = IGuiceContext.get(ISeasonDataService.class);
		// Runs in its own transaction before the later session is persisted. After this, the
		// season's reports are checked through getSessionReportResourceItems, keyed by session id.
		TestData.inTransaction(s -> seasons.migrateToResourceItems(s, TestData.shed(farms.getFarm(farm.getId(), null, null)), season));
		// A plain TestData session with no weighed results; only its key is checked.
		PackingSession<?> later = TestData.store(TestData.session(farm));
		assertEquals("success", TestBus.request("SeasonSessionPersist", message(farm, later.getId())));
		SeasonReportDTO migrated = TestData.inTransaction(s -> seasons.getSeasonData(s, TestData.shed(farms.getFarm(farm.getId(), null, null))));
		// The earlier, migrated session and the later one must both be keys.
		assertEquals(Set.of(session.getId(), later.getId()), migrated.getSessionReportResourceItems()
		                                                             .keySet());
	}

	@Test
	void seasonSessionReportsBuildsAndSendsTheReportsOfTheShedsSessions()
	{
		// A fresh farm, so its shed's only stored session is the one made here, and get(0) below
		// is that session's report.
		Farm<?> other = TestData.farm(false, 470);
		PackingSession<?> otherSession = storeSession(other);
		// No session id: the request covers the shed's sessions.
		UWEServerMessage request = message(other, null);
		assertEquals("success", TestBus.request("season-session-reports", request));
		SeasonReportDTO season = sent(request, "season-session-reports", SeasonReportDTO.class);
		// The expected year comes from an anonymous IUWESystem, which can only be created if every
		// method of the interface has a default body.
		assertEquals(new IUWESystem() {}.getCurrentSeason(), season.getYear());
		assertEquals(List.of(otherSession.getId(), "7", 10.0, 25.0), weighedRow(season.getSessionReports()
		                                                                               .get(0)));
	}

	@Test
	void selectingASessionTellsTheBrowsersAndFetchesIt()
	{
		UWEServerMessage request = message(farm, session.getId());
		assertEquals("success", TestBus.request("SelectPackingSession", request));
		// Selection messages are recognised by an AjaxResponse in "data", unlike the DTO reply
		// matched by sent().
		List<UWEServerMessage> selections = TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> request.getSocketId()
		                                                                                                       .equals(m.getSocketId()) && m.getData()
		                                                                                                                                    .get("data") instanceof AjaxResponse);
		// to the requesting socket's group only
		assertEquals(Set.of(request.getSocketId()), selections.stream()
		                                                      .map(UWEServerMessage::getGroupName)
		                                                      .collect(Collectors.toSet()));
		// The browser learns of the selection through the local storage key viewPackingSessionId,
		// which holds the session id as a string.
		AjaxResponse<?> response = (AjaxResponse<?>) selections.get(0)
		                                                       .getData()
		                                                       .get("data");
		assertEquals(session.getId()
		                    .toString(), response.getLocalStorage()
		                                         .get("viewPackingSessionId"));
		// Selecting also leads to a PackingSessionDataFetch reply carrying the same session to
		// this socket.
		assertEquals(session.getId(), sent(request, "PackingSessionDataFetch", PackingSessionDTO.class).getId());
	}

	@Test
	void setSystemPackingSessionMarksOnlyThatSession()
	{
		// A random id flagged as system beforehand. Only the requested session may be flagged
		// after the call, so this flag must be cleared.
		UUID previous = UUID.randomUUID();
		storeMetaData(farm, previous, true);
		// The system session id is static state shared by all tests. It is saved here and restored
		// in finally, so the value before this test comes back even if an assertion fails.
		UUID systemBefore = IUWESystem.getSystemPackingSessionIdStatic();
		try
		{
			UWEServerMessage request = message(farm, session.getId());
			assertEquals("success", TestBus.request("SetSystemPackingSession", request));
			List<PackingSessionMetaDataDTO> metas = TestData.inTransaction(s -> IGuiceContext.get(ISessionMetaDataService.class)
			                                                                                 .getPackingShedSessionMetaData(s, TestData.shed(farm)
			                                                                                                                           .getId()));
			assertEquals(List.of(session.getId()), metas.stream()
			                                             .filter(PackingSessionMetaDataDTO::isSystem)
			                                             .map(PackingSessionMetaDataDTO::getPackingSessionId)
			                                             .toList());
			assertEquals(session.getId(), IUWESystem.getSystemPackingSessionIdStatic());
			// Exactly one FarmUpdate with SetSystemPackingSessionAction, and below exactly one
			// SelectPackingSession, must be sent for this socket.
			assertEquals(1, TestBus.sent("FarmUpdate", FarmIdentifiableAction.class, a -> a.getFarmAction() == FarmAction.SetSystemPackingSessionAction && request.getSocketId()
			                                                                                                                                             .equals(a.getServerMessage()
			                                                                                                                                                      .getSocketId()))
			                       .size());
			assertEquals(1, TestBus.sent("SelectPackingSession", UWEServerMessage.class, m -> request.getSocketId()
			                                                                                         .equals(m.getSocketId()))
			                       .size());
		}
		finally
		{
			new IUWESystem() {}.setSystemPackingSessionId(systemBefore);
		}
	}

	@Test
	void anUnknownFarmShedOrSessionFailsOrIsSkipped()
	{
		// Each case starts from a valid message and replaces one id with a random one.
		UWEServerMessage unknownFarm = message(farm, session.getId());
		unknownFarm.setFarmId(UUID.randomUUID());
		// TestBus.request reports failures as IllegalStateException; its message starts with the
		// address followed by the cause.
		assertTrue(failure("SetSystemPackingSession", unknownFarm).contains("SetSystemPackingSession - Cannot find farm"));
		UWEServerMessage unknownShed = message(farm, session.getId());
		unknownShed.setPackshedId(UUID.randomUUID());
		assertTrue(failure("SetSystemPackingSession", unknownShed).contains("SetSystemPackingSession - Cannot find packing shed"));

		UWEServerMessage unknownSession = message(farm, UUID.randomUUID());
		// For an unknown session, the drillable and fetch listeners fail with messages naming
		// their listener classes, while SeasonSessionPersist still answers success.
		assertTrue(failure("session-drillable-results", unknownSession).contains("SessionDrillableResultsListener - "));
		assertTrue(failure("PackingSessionDataFetch", unknownSession).contains("PackingSessionDTOListener - "));
		assertEquals("success", TestBus.request("SeasonSessionPersist", unknownSession));

		// With an unknown farm the season report request still succeeds, but nothing at all is
		// sent to that socket.
		assertEquals("success", TestBus.request("season-session-reports", unknownFarm));
		assertTrue(TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> unknownFarm.getSocketId()
		                                                                                   .equals(m.getSocketId()))
		                  .isEmpty());
	}

	/**
	 * Asserts that the request throws IllegalStateException and returns its message for the
	 * contains checks.
	 */
	private static String failure(String address, UWEServerMessage request)
	{
		return assertThrows(IllegalStateException.class, () -> TestBus.request(address, request)).getMessage();
	}
}
