/*
 * Each test runs one device job through GraderJobs and checks, in order, the commands written to
 * server 1's port. Most expect one line per enabled grader, 1 then 2, as built by forGraders. Jobs
 * with several steps are expected to finish a step for every grader before the next step starts.
 * The two tag-swipe tests build their own farm and staff rows, send the request through TestBus
 * directly and keep only the SetUIDMessage lines from the port's output.
 */
package za.co.seltavia.web.server.graders;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.seltavia.web.server.graders.GraderJobs.forGraders;
import static za.co.seltavia.web.server.graders.GraderJobs.lines;
import static za.co.seltavia.web.server.graders.GraderJobs.port;
import static za.co.seltavia.web.server.graders.GraderJobs.run;

/**
 * The jobs that restart, check, set up or simulate on the selected graders.
 */
class GraderDeviceTasksTest
{
	/**
	 * Shared start of the UID simulation commands. Each test appends the perServer flag and its
	 * other settings, and forGraders fills %d with the grader number.
	 */
	private static final String UID = "SetUIDSimulationMode server=1 grader=%d perServer=";

	@Test
	void restart()
	{
		assertEquals(forGraders("[Restart Graders] ResetGrader server=1 grader=%d"), run("GraderResetTask"));
	}

	@Test
	void checkOnline()
	{
		assertEquals(forGraders("[Online Check] OnlineCheck server=1 grader=%d"), run("GraderCheckOnlineTask"));
	}

	@Test
	void enableClockIn()
	{
		assertEquals(forGraders("[Enable Clock In] SetDeviceModeEnabled server=1 grader=%d"), run("GraderEnableClockInTask"));
	}

	@Test
	void disableClockIn()
	{
		assertEquals(forGraders("[disable clock In] SetDeviceModeDisabled server=1 grader=%d"), run("GraderDisableClockInTask"));
	}

	@Test
	void oneClickTagSetupQueuesEachPassForAllGradersInTurn()
	{
		// Three passes, each over graders 1 then 2, so the order of all six lines is part of what
		// is checked.
		assertEquals(List.of("[One Click Tags Setup] SetDeviceModeEnabled server=1 grader=1", "[One Click Tags Setup] SetDeviceModeEnabled server=1 grader=2",
		                     "[One Click Tags Setup] ClearUIDFifoBuffers server=1 grader=1", "[One Click Tags Setup] ClearUIDFifoBuffers server=1 grader=2",
		                     "[One Click Tags Setup] ClearLogInDisplay server=1 grader=1", "[One Click Tags Setup] ClearLogInDisplay server=1 grader=2"),
		             run("GraderOneClickTagSetupTask"));
	}

	@Test
	void startSimulation()
	{
		assertEquals(forGraders("[Start Simulation] SetSimulationMode server=1 grader=%d mode=true interval=FilterFast"), run("GraderStartSimulationTask"));
	}

	@Test
	void stopSimulationThenResetsTheGraders()
	{
		// Both graders are set to simulation off before either one is reset.
		assertEquals(List.of("[Stop Simulation] SetSimulationMode server=1 grader=1 mode=false interval=FilterOff",
		                     "[Stop Simulation] SetSimulationMode server=1 grader=2 mode=false interval=FilterOff",
		                     "[Stop Simulation] ResetGrader server=1 grader=1", "[Stop Simulation] ResetGrader server=1 grader=2"),
		             run("GraderStopSimulationTask"));
	}

	@Test
	void startUIDSimulation()
	{
		assertEquals(forGraders("[Start UID Simulation] " + UID + "false staffCount=5 interval=60 optionMode=SelfTerminate"), run("GraderStartUIDSimulationTask"));
	}

	@Test
	void startUID5MinuteSimulation()
	{
		assertEquals(forGraders("[Start UID 5m Simulation] " + UID + "false staffCount=5 interval=310 optionMode=SelfTerminate"), run("GraderStartUID5MinuteSimulationTask"));
	}

	@Test
	void startUID15MinuteSimulation()
	{
		assertEquals(forGraders("[Start UID 15m Simulation] " + UID + "false staffCount=5 interval=900 optionMode=SelfTerminate"), run("GraderStartUID15MinuteSimulationTask"));
	}

	@Test
	void startStationSwapUIDSimulation()
	{
		// Only the station-swap variant sets perServer to true; its other settings match the plain
		// UID simulation.
		assertEquals(forGraders("[Start UID Station Swap] " + UID + "true staffCount=5 interval=60 optionMode=SelfTerminate"), run("GraderStartStaffSwapUIDSimulationTask"));
	}

	@Test
	void stopUIDSimulation()
	{
		assertEquals(forGraders("[Stop UID Simulation] " + UID + "false staffCount=0 interval=10 optionMode=Disable"), run("GraderStopUIDSimulationTask"));
	}

	/**
	 * Each pattern runs over every grader of the selected grader's server (1 and 2 here), with the
	 * farm's staff that have a tag, in staff number order.
	 */
	@Test
	void tagSwipeSimulationSwipesTheFarmsTaggedStaff()
	{
		// The farm is left unstored so its servers can be rebuilt before the single store.
		Farm<?> farm = GraderJobs.farm();
		// port(farm) is read while the GraderJobs server 1 is still at index 0. Index 1 then gets
		// a server numbered 1 on that same port, with graders 1 and 2 and LoRa2 timing.
		TestData.shed(farm)
		        .getServers()
		        .set(1, TestData.server(1, port(farm), new UWEGraderConnectionProperties<>().configureForLora2(), 1, 2));
		// This drops the GraderJobs server with graders 1, 2 and 5, leaving one server 1 with
		// graders 1 and 2.
		TestData.shed(farm)
		        .getServers()
		        .remove(0);
		TestData.store(farm);
		// Staff 0 has no tag and staff 1 to 4 get tags A1 to A4, so staff 0 never appears in the
		// expected swipes.
		for (int number = 0; number <= 4; number++)
		{
			PackingStaff staff = new PackingStaff();
			staff.setStaffId(number);
			staff.setRFIDHex(number == 0 ? null : "A" + number);
			TestData.insert("insert into staff (farm_id, staff_id, data) values (:farm, :id, :data)",
			                Map.of("farm", farm.getId(), "id", number, "data", TestData.json(staff)));
		}
		// Only grader 2 is selected, yet the expected swipes cover both graders of its server.
		assertEquals("success", TestBus.request("GraderStartStaffSwapUIDTagSwipeSimulationTask", GraderJobs.request(farm, 2)));

		// lookingAt matches only from the start of the line, so the createdOn value may be
		// anything. Each kept line becomes the grader number plus the tag, such as 1A1.
		Pattern swipe = Pattern.compile("\\[Start UID Tag Simulation] SetUIDMessage server=1 grader=(\\d) uidTag=\"(\\w+)\" createdOn=");
		// There are four groups in order. First two tags per grader (1A1 1A2 2A1 2A2), then three
		// tags per grader, then A2 alone on each grader. Last come A1 and A2 on grader 1 with A3
		// and A4 on grader 2.
		assertEquals(List.of("1A1", "1A2", "2A1", "2A2", "1A1", "1A2", "1A3", "2A1", "2A2", "2A3", "1A2", "2A2", "1A1", "1A2", "2A3", "2A4"),
		             lines(port(farm)).stream()
		                              .map(swipe::matcher)
		                              .filter(Matcher::lookingAt)
		                              .map(m -> m.group(1) + m.group(2))
		                              .toList());
	}

	/**
	 * Server 2 has no connection properties; its graders' swipes get the default timing instead of
	 * failing the job.
	 */
	@Test
	void tagSwipeSimulationOnAServerWithoutConnectionPropertiesGetsTheDefaults()
	{
		Farm<?> farm = GraderJobs.stored();
		// Eight tagged staff, A1 to A8. The test only looks for grader 3's swipe of A5 on server
		// 2's port, which is one above server 1's.
		for (int number = 1; number <= 8; number++)
		{
			PackingStaff staff = new PackingStaff();
			staff.setStaffId(number);
			staff.setRFIDHex("A" + number);
			TestData.insert("insert into staff (farm_id, staff_id, data) values (:farm, :id, :data)",
			                Map.of("farm", farm.getId(), "id", number, "data", TestData.json(staff)));
		}
		assertEquals("success", TestBus.request("GraderStartStaffSwapUIDTagSwipeSimulationTask", GraderJobs.request(farm, 3)));
		assertTrue(lines(port(farm) + 1).stream()
		                                .anyMatch(line -> line.startsWith("[Start UID Tag Simulation] SetUIDMessage server=2 grader=3 uidTag=\"A5\"")));
	}

	@Test
	void updateWeights()
	{
		// Whole numbers in the JSON come out with a decimal point, and weight7 keeps its fraction,
		// 7.5.
		assertEquals(forGraders("[Update Grader Weights] SetStandardizedWeights server=1 grader=%d weight1=1.0 weight2=2.0 weight3=3.0 weight4=4.0 weight5=5.0 weight6=6.0 weight7=7.5"),
		             run("GraderUpdateWeights", "standardWeights", "{\"weight1\":1,\"weight2\":2,\"weight3\":3,\"weight4\":4,\"weight5\":5,\"weight6\":6,\"weight7\":7.5}"));
	}

	@Test
	void updateStyle()
	{
		// The style is sent as the integer 4 and written as style=4.
		assertEquals(forGraders("[Update Grader Style] SetGraderStyle server=1 grader=%d style=4"), run("GraderUpdateStyle", "style", 4));
	}
}
