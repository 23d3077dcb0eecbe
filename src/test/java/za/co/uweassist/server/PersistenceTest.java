package za.co.uweassist.server;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestData;
import za.co.seltavia.web.server.sessions.SeasonSessionPersistService;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class PersistenceTest
{
	@Test
	void aStoredFarmComesBackEqualFromANewSession()
	{
		Farm<?> farm = TestData.store(TestData.farm(false, 20));
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		Farm<?> read = TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null));
		assertEquals(TestData.json(farm), TestData.json(read));
		assertNull(TestData.inTransaction(session -> farms.getFarm(session, java.util.UUID.randomUUID(), null)));
	}

	@Test
	void systemUpdatesRunOnceInSortOrder()
	{
		TestData.store(TestData.farm(false, 21));
		IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		List<String> first = applied();
		assertEquals(List.of("SessionReportDataUpdate2026", "SeasonDataUpdate2026", "SeasonDataSessionCheckUpdate2026", "SeasonDataMetricsRefreshUpdate2026", "SeasonDataExportUpdate"),
		             first.stream()
		                  .map(row -> row.substring(0, row.indexOf(' ')))
		                  .map(name -> name.substring(name.lastIndexOf('.') + 1))
		                  .toList());
		TestData.inTransaction(session -> enterprises.getEnterprise(session, BootConfigServer.applicationName)
		                                             .chain(enterprise -> enterprises.loadUpdates(session, enterprise)));
		assertEquals(first, applied());
	}

	/**
	 * Each applied update as "name time", in the order they were applied.
	 */
	private static List<String> applied()
	{
		return TestData.inTransaction(session -> session.createNativeQuery("select name || ' ' || applied::text from system_update order by applied", String.class)
		                                                .getResultList());
	}

	@Test
	void aPersistedSessionReportIsInTheSeasonData()
	{
		Farm<?> farm = TestData.store(TestData.farm(false, 22));
		PackingSession<?> packingSession = TestData.store(TestData.session(farm));
		IGuiceContext.get(SeasonSessionPersistService.class)
		             .persistSession(farm.getId(), TestData.shed(farm)
		                                                   .getId(), packingSession.getId())
		             .await()
		             .indefinitely();

		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		PackingShed<?> shed = TestData.shed(TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null)));
		assertNotNull(shed.getSeasonDataId());
		SeasonReportDTO season = TestData.inTransaction(session -> IGuiceContext.get(ISeasonDataService.class)
		                                                                       .getSeasonData(session, shed));
		assertEquals(List.of(packingSession.getId()), season.getSessionReports()
		                                                    .stream()
		                                                    .map(report -> report.getId())
		                                                    .toList());
		assertEquals(new TestSeason().getCurrentSeason(), season.getYear());
	}

	private static final class TestSeason implements za.co.uweassist.config.IUWESystem
	{
	}
}
