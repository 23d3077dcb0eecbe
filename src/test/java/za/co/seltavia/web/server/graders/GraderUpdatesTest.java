package za.co.seltavia.web.server.graders;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static za.co.seltavia.web.server.graders.GraderJobs.forGraders;
import static za.co.seltavia.web.server.graders.GraderJobs.lines;
import static za.co.seltavia.web.server.graders.GraderJobs.port;
import static za.co.seltavia.web.server.graders.GraderJobs.send;
import static za.co.seltavia.web.server.graders.GraderJobs.stored;
import static za.co.seltavia.web.server.graders.GraderJobs.updates;

/**
 * The jobs that tell the FarmUpdate consumer what changed on a grader: one UpdateGraderAction per
 * enabled grader, each carrying its own grader number.
 */
class GraderUpdatesTest
{
	private final Farm<?> farm = stored();

	@Test
	void updateWasteTare()
	{
		assertEquals("success", send("GraderUpdateWasteTare", farm, "waste", "1.5"));
		assertEquals(forGraders("[Update Grader Waste] SetTareWasteWeight server=1 grader=%d tareWeight=1.5"), lines(port(farm)));
		assertEquals(forGraders("UpdateGraderAction %d 1.5"), updates(farm, "updateWasteTare"));
	}

	@Test
	void updateFilter()
	{
		assertEquals("success", send("GraderUpdateFilter", farm, "filter", 3));
		assertEquals(forGraders("[Update Grader Filter] SetWeightFilter server=1 grader=%d filterSetting=3"), lines(port(farm)));
		assertEquals(forGraders("UpdateGraderAction %d 3"), updates(farm, "updateFilter"));
	}

	@Test
	void updateDisplay()
	{
		assertEquals("success", send("GraderUpdateDisplay", farm, "display", 2));
		assertEquals(forGraders("[Update Grader Display] SetStatsDisplayMode server=1 grader=%d statMode=2"), lines(port(farm)));
		assertEquals(forGraders("UpdateGraderAction %d 2"), updates(farm, "display"));
	}

	@Test
	void unitOnlineSetsTheGraderOnline()
	{
		UnitOnlineAcknowledge ack = new UnitOnlineAcknowledge();
		ack.setGraderNumber(2);
		assertEquals("success", TestBus.request("UnitOnline", message(ack)));
		assertEquals(List.of("UpdateGraderAction 2 Online"), updates(farm, "setStatus"));
	}

	@Test
	void unitOfflineMarksTheGraderResponseMissing()
	{
		assertEquals("success", TestBus.request("UnitOffline", message(Map.of("graderNumber", 2))));
		assertEquals(List.of("UpdateGraderAction 2 GraderResponseMissing"), updates(farm, "setStatus"));
	}

	/**
	 * A grader's answer as the messaging server sends it.
	 */
	private UWEServerMessage message(Object answer)
	{
		UWEServerMessage message = GraderJobs.request(farm);
		message.getData()
		       .put("message", answer);
		return message;
	}
}
