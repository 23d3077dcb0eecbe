/*
 * Checks three bus addresses against one farm whose system shed holds three monitors: the monitor
 * list fetch, the same fetch for a shed with no monitors, and the start-all request. storeFarm
 * starts the bus and stores that farm once before any test runs, and message() addresses requests
 * to it from a fixed socket. Each test picks its replies out of the bus's sent messages by farm
 * id, so output for other farms is not mixed in.
 */
package za.co.seltavia.web.server.monitors;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.graders.MonitorsList;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.MonitorDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MonitorsTest
{
	private static Farm<?> farm;

	/**
	 * The system shed has monitor 1 (local, one slide), 2 (remote, one slide) and 3 (local, no slides).
	 */
	@BeforeAll
	static void storeFarm()
	{
		TestBus.start();
		// The second argument is the farm's base COM port number, as in the other tests, and each
		// farm here gets a different one.
		farm = TestData.farm(false, 290);
		MonitorsList monitors = new MonitorsList();
		for (int number = 1; number <= 3; number++)
		{
			Monitor monitor = new Monitor();
			monitor.setMonitorNumber(number);
			monitor.setMonitorName("Monitor " + number);
			// Positions step by 1920 per number: monitor 1 starts at 1920, 2 at 3840 and 3 at
			// 5760. The start-all test expects 1920 for monitor 1.
			monitor.setMonitorXPosition(1920.0 * number);
			monitor.setMonitorXWidth(1920.0);
			monitor.setMonitorStartXPosition(1920.0 * number);
			monitor.setRemote(number == 2);
			// Monitor 3 gets no slide and monitor 2 is remote, so monitor 1 is the only local
			// monitor with a slide. That is the one case start-all is expected to start.
			if (number != 3)
			{
				DashboardConfig slide = new DashboardConfig();
				slide.setId(UUID.randomUUID());
				slide.setOrder(1);
				monitor.getSlideshow()
				       .add(slide);
			}
			monitors.getMonitors()
			        .add(monitor);
		}
		// The list is set on the system shed before the farm is stored, so the stored farm carries
		// the three monitors.
		TestData.shed(farm)
		        .setMonitors(monitors);
		TestData.store(farm);
	}

	/**
	 * Every request from this class carries the shared farm's id and the socket id that the list
	 * test expects echoed back.
	 */
	static UWEServerMessage message()
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farm.getId());
		message.setSocketId("socket-monitors");
		return message;
	}

	@Test
	void theMonitorsListGoesToTheAskingWebClient()
	{
		assertEquals("success", TestBus.request("MonitorsListDataFetch", message()));

		Map<String, Object> data = TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> farm.getId()
		                                                                                            .equals(m.getFarmId()))
		                                  .get(0)
		                                  .getData();
		assertEquals("MonitorsListWebUpdates", data.get("listener-name"));
		assertEquals("socket-monitors", data.get("socketId"));
		// All three monitors are listed in number order, including the remote one and the one
		// without slides.
		assertEquals(List.of(1, 2, 3), ((List<?>) data.get("data")).stream()
		                                                          .map(m -> ((MonitorDTO) m).getMonitorNumber())
		                                                          .toList());
	}

	@Test
	void aShedBuiltAsCreatePackingShedBuildsOneListsNoMonitors()
	{
		Farm<?> created = TestData.farm(false, 292);
		// The first shed is replaced by a bare system shed with only an id, a name and the flag,
		// so no monitors list was ever set on it.
		created.getPackingSheds()
		       .set(0, new PackingShed<>().setId(UUID.randomUUID())
		                                  .setName("Shed 3")
		                                  .setSystem(true));
		TestData.store(created);
		UWEServerMessage message = message();
		message.setFarmId(created.getId());

		assertEquals("success", TestBus.request("MonitorsListDataFetch", message));
		// The reply's data is an empty list, not missing and not null.
		assertEquals(List.of(), TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> created.getId()
		                                                                                          .equals(m.getFarmId()))
		                               .get(0)
		                               .getData()
		                               .get("data"));
	}

	@Test
	void startAllStartsTheSystemFarmsLocalMonitorsWithSlides()
	{
		// The anonymous instance reaches the interface's system farm id. The old value is restored
		// in finally so that a failed request does not leave it pointing at this farm for later
		// tests.
		IUWESystem system = new IUWESystem() {};
		UUID before = system.getSystemFarmId();
		system.setSystemFarmId(farm.getId());
		try
		{
			assertEquals("success", TestBus.request("StartAllMonitorsEventListener", message()));
		}
		finally
		{
			system.setSystemFarmId(before);
		}

		List<UWEServerMessage> started = TestBus.sent("StartDashboardListener", UWEServerMessage.class, m -> farm.getId()
		                                                                                                         .equals(m.getFarmId()));
		// There is only one start message, because monitor 2 is remote and monitor 3 has no
		// slides.
		assertEquals(1, started.size());
		assertEquals(1, started.get(0)
		                       .getData()
		                       .get("monitorNumber"));
		assertEquals(1920, started.get(0)
		                          .getData()
		                          .get("monitorStartPosition"));
	}
}
