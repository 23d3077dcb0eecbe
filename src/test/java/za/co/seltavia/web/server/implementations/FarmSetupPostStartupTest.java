/*
 * Three tests of startup work on the system farm, each beginning with a TestBus call. The first
 * runs FarmSetupPostStartup and checks what it sends for the one system farm: COM port and scanner
 * registrations, the port start, the system ids and a start request for the current session. The
 * other two run the season updates. One goes through loadUpdates after the system ids are reloaded
 * from stored data, and the other calls the session check directly. System ids are read through a
 * new anonymous IUWESystem, which holds no state, so the ids live outside it. They are saved and
 * restored around the tests that change them.
 */
package za.co.seltavia.web.server.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.seltavia.web.server.extensions.SeasonDataMetricsRefreshUpdate2026;
import za.co.seltavia.web.server.extensions.SeasonDataSessionCheckUpdate2026;
import za.co.seltavia.web.server.extensions.SeasonDataUpdate2026;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.PackingSessionStatus;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarmSetupPostStartupTest
{
	@Test
	void startsTheSystemFarmsServersAndScanners() throws Exception
	{
		TestBus.start();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		// Only this farm is a system farm when the startup runs again.
		for (Farm<?> other : TestData.inTransaction(farms::getAllFarms))
		{
			other.setSystem(false);
			TestData.store(other);
		}
		// A system farm on ports from 40, given an extra server 3 on port 43 with no connection
		// properties and grader 9. That server is disabled before the farm is stored.
		Farm<?> farm = TestData.farm(true, 40);
		TestData.shed(farm)
		        .getServers()
		        .add(TestData.server(3, 43, null, 9));
		TestData.shed(farm)
		        .getServer(3)
		        .setEnabled(false);
		TestData.store(farm);
		// Metadata for a random session id, marked system and started; the start request checked
		// below is expected for this id.
		PackingSessionMetaDataDTO current = new PackingSessionMetaDataDTO();
		current.setPackingSessionId(UUID.randomUUID());
		current.setSystem(true);
		current.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
		TestData.insert("insert into session_metadata (packing_session_id, packshed_id, data) values (:id, :shed, :data)",
		                Map.of("id", current.getPackingSessionId(), "shed", TestData.shed(farm)
		                                                                           .getId(), "data", TestData.json(current)));

		// postLoad returns a list whose first item is a Vert.x Future. The test waits up to 30
		// seconds for it and expects true.
		List<?> results = IGuiceContext.get(FarmSetupPostStartup.class)
		                               .postLoad();
		assertTrue((Boolean) ((io.vertx.core.Future<?>) results.get(0)).toCompletionStage()
		                                                              .toCompletableFuture()
		                                                              .get(30, TimeUnit.SECONDS));

		List<UWEServerMessage> registered = TestBus.sent("RegisterComPort", UWEServerMessage.class, m -> farm.getId()
		                                                                                                    .equals(m.getFarmId()));
		// Sorted because the registrations may arrive in any order, and disabled server 3 is
		// expected to get none.
		assertEquals(List.of(1, 2), registered.stream()
		                                      .map(m -> ((Server) m.getData()
		                                                           .get("server")).getServerNumber())
		                                      .sorted()
		                                      .toList());
		// The ports are started once for the farm, not once per server.
		assertEquals(1, TestBus.sent("StartServerComPorts", UWEServerMessage.class, m -> farm.getId()
		                                                                                     .equals(m.getFarmId()))
		                       .size());
		assertEquals(1, TestBus.sent("RegisterScannerComPort", UWEServerMessage.class, m -> farm.getId()
		                                                                                        .equals(m.getFarmId()))
		                       .size());
		// A new anonymous IUWESystem holds no state, so the ids it returns are the ones the
		// startup set.
		IUWESystem system = new IUWESystem() {};
		assertEquals(farm.getId(), system.getSystemFarmId());
		assertEquals(TestData.shed(farm)
		                     .getId(), system.getSystemPackingShedId());
		assertEquals(current.getPackingSessionId(), system.getSystemPackingSessionId());
		assertEquals(1, TestBus.sent("RequestGSTStartTaskGroup", UWEServerMessage.class, m -> current.getPackingSessionId()
		                                                                                             .equals(m.getPackingSessionId()))
		                       .size());

		// the disabled server is not started, yet the saved farm keeps it
		Farm<?> saved = TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null));
		assertFalse(TestData.shed(saved)
		                    .getServer(3)
		                    .isEnabled());
		// The farm as saved still holds all three servers.
		assertEquals(3, TestData.shed(saved)
		                        .getServers()
		                        .size());
	}

	/**
	 * A start over a database holding a system farm, shed and session whose season updates have not
	 * run: the ids are read from the stored data as the database comes up, before loadUpdates.
	 */
	@Test
	void theSeasonUpdatesWorkOnTheStoredSystemShedAtAStart() throws InterruptedException
	{
		TestBus.afterTheInitialPersist();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		for (Farm<?> other : TestData.inTransaction(farms::getAllFarms))
		{
			other.setSystem(false);
			TestData.store(other);
		}
		// A system farm with a stored session whose metadata is marked system, with a planning
		// date in March 2025.
		Farm<?> farm = TestData.store(TestData.farm(true, 46));
		PackingSession<?> packingSession = TestData.store(TestData.session(farm));
		PackingSessionMetaDataDTO meta = new PackingSessionMetaDataDTO();
		meta.setPackingSessionId(packingSession.getId());
		meta.setSystem(true);
		meta.setPackingSessionPlanningDate(OffsetDateTime.parse("2025-03-01T08:00:00Z"));
		TestData.insert("insert into session_metadata (packing_session_id, packshed_id, data) values (:id, :shed, :data)",
		                Map.of("id", packingSession.getId(), "shed", TestData.shed(farm)
		                                                                   .getId(), "data", TestData.json(meta)));
		// Removing the update records for the three season updates makes loadUpdates treat them as
		// not yet run.
		TestData.insert("delete from system_update where name in (:names)", Map.of("names", List.of(SeasonDataUpdate2026.class.getName(), SeasonDataSessionCheckUpdate2026.class.getName(),
		                                                                                            SeasonDataMetricsRefreshUpdate2026.class.getName())));
		IUWESystem system = new IUWESystem() {};
		// The current ids are kept so the finally block can put them back whatever the assertions
		// do.
		List<UUID> held = Arrays.asList(system.getSystemFarmId(), system.getSystemPackingShedId(), system.getSystemPackingSessionId());
		// Cleared so the check after loadSystemIds can only pass if the ids are read from the
		// stored farm, shed and session.
		system.setSystemFarmId(null);
		system.setSystemPackingShedId(null);
		system.setSystemPackingSessionId(null);
		try
		{
			IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
			TestData.inTransaction(IUWESystem::loadSystemIds);
			assertEquals(List.of(farm.getId(), TestData.shed(farm)
			                                           .getId(), packingSession.getId()),
			             Arrays.asList(system.getSystemFarmId(), system.getSystemPackingShedId(), system.getSystemPackingSessionId()));
			// loadUpdates runs for the enterprise named by BootConfigServer.applicationName and is
			// expected to return true.
			assertEquals(true, TestData.inTransaction(session -> enterprises.getEnterprise(session, BootConfigServer.applicationName)
			                                                               .chain(enterprise -> enterprises.loadUpdates(session, enterprise))));

			SeasonReportDTO season = TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null)
			                                                                .chain(saved -> IGuiceContext.get(ISeasonDataService.class)
			                                                                                             .getSeasonData(session, TestData.shed(saved))));
			// The season report is keyed by session id, and the stored session is the only key.
			assertEquals(Set.of(packingSession.getId()), season.getSessionReportResourceItems()
			                                                   .keySet());
			// 2025 matches the planning date, 2025-03-01.
			assertEquals(2025, season.getYear());
			// The first stored metadata entry for the shed is also expected to carry season 2025.
			assertEquals(2025, TestData.inTransaction(session -> IGuiceContext.get(ISessionMetaDataService.class)
			                                                                  .getPackingShedSessionMetaData(session, TestData.shed(farm)
			                                                                                                                  .getId()))
			                           .get(0)
			                           .getPackingSessionSeason());
		}
		finally
		{
			system.setSystemFarmId(held.get(0));
			system.setSystemPackingShedId(held.get(1));
			system.setSystemPackingSessionId(held.get(2));
		}
	}

	/**
	 * The session check on a shed with a session planned in March 2025 and an older one that has a
	 * start date but no planning date: the season is the planned session's, and its report comes
	 * first.
	 */
	@Test
	void theSessionCheckTakesTheSeasonFromTheNewestPlannedSession()
	{
		TestBus.start();
		// Not a system farm; the system ids point at it only while the session check runs.
		Farm<?> farm = TestData.store(TestData.farm(false, 49));
		PackingSession<?> planned = TestData.session(farm);
		planned.setPlanningDate(OffsetDateTime.parse("2025-03-01T08:00:00Z"));
		TestData.store(planned);
		// The older session has a start date in November 2023 but no planning date.
		PackingSession<?> undated = TestData.session(farm);
		undated.setPlanningDate(null);
		undated.setStartDate(OffsetDateTime.parse("2023-11-01T08:00:00Z"));
		TestData.store(undated);
		// The metadata copies each session's dates, including the null planning date.
		for (PackingSession<?> stored : List.of(planned, undated))
		{
			PackingSessionMetaDataDTO meta = new PackingSessionMetaDataDTO();
			meta.setPackingSessionId(stored.getId());
			meta.setPackingSessionPlanningDate(stored.getPlanningDate());
			meta.setPackingSessionStartDate(stored.getStartDate());
			TestData.insert("insert into session_metadata (packing_session_id, packshed_id, data) values (:id, :shed, :data)",
			                Map.of("id", stored.getId(), "shed", TestData.shed(farm)
			                                                             .getId(), "data", TestData.json(meta)));
		}
		IUWESystem system = new IUWESystem() {};
		// Only the farm and shed ids are changed, so only those two are saved and restored.
		List<UUID> held = Arrays.asList(system.getSystemFarmId(), system.getSystemPackingShedId());
		system.setSystemFarmId(farm.getId());
		system.setSystemPackingShedId(TestData.shed(farm)
		                                      .getId());
		try
		{
			IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
			// The session check is called directly, not through loadUpdates, and is expected to
			// return true.
			assertEquals(true, TestData.inTransaction(session -> enterprises.getEnterprise(session, BootConfigServer.applicationName)
			                                                               .chain(enterprise -> IGuiceContext.get(SeasonDataSessionCheckUpdate2026.class)
			                                                                                                 .update(session, enterprise))));
		}
		finally
		{
			system.setSystemFarmId(held.get(0));
			system.setSystemPackingShedId(held.get(1));
		}
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		SeasonReportDTO season = TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null)
		                                                                .chain(saved -> IGuiceContext.get(ISeasonDataService.class)
		                                                                                             .getSeasonData(session, TestData.shed(saved))));
		// The year is 2025 from the planned session, not 2023 from the older session's start date.
		assertEquals(2025, season.getYear());
		// The reports run newest planned session first, then the undated one.
		assertEquals(List.of(planned.getId(), undated.getId()), season.getSessionReports()
		                                                              .stream()
		                                                              .map(SessionReportDTO::getId)
		                                                              .toList());
	}
}
