/*
 * Each test sends an update, or a grader's online or offline answer, for a new stored farm. It
 * then reads the stored graders back through storedValues, which waits until grader 2 holds the
 * expected value and returns graders 1, 2 and 5. The update jobs select graders 1, 2 and 5 and
 * must write a command for 1 and 2 only. Grader 5 is disabled, so it keeps its stored default.
 */
package za.co.seltavia.web.server.graders;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.GraderStatus;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static za.co.seltavia.web.server.graders.GraderJobs.forGraders;
import static za.co.seltavia.web.server.graders.GraderJobs.lines;
import static za.co.seltavia.web.server.graders.GraderJobs.port;
import static za.co.seltavia.web.server.graders.GraderJobs.send;
import static za.co.seltavia.web.server.graders.GraderJobs.stored;
import static za.co.seltavia.web.server.graders.GraderJobs.storedValues;
import static za.co.uweassist.client.graders.GraderStatus.GraderResponseMissing;
import static za.co.uweassist.client.graders.GraderStatus.Online;

/**
 * The jobs that change what is stored of a grader: each enabled selected grader, through the
 * FarmUpdate consumer.
 */
class GraderUpdatesTest
{
	private final Farm<?> farm = stored();

	@Test
	void updateWasteTare()
	{
		assertEquals("success", send("GraderUpdateWasteTare", farm, "waste", "1.5"));
		assertEquals(forGraders("[Update Grader Waste] SetTareWasteWeight server=1 grader=%d tareWeight=1.5"), lines(port(farm)));
		// Disabled grader 5 keeps 0.0 while the enabled graders take 1.5.
		assertEquals(List.of(1.5, 1.5, 0.0), storedValues(farm, Grader::getWasteTare, 1.5));
	}

	@Test
	void updateFilter()
	{
		assertEquals("success", send("GraderUpdateFilter", farm, "filter", 3));
		assertEquals(forGraders("[Update Grader Filter] SetWeightFilter server=1 grader=%d filterSetting=3"), lines(port(farm)));
		// Arrays.asList is used because List.of rejects the null filter of disabled grader 5.
		assertEquals(Arrays.asList(3, 3, null), storedValues(farm, Grader::getFilter, 3));
	}

	@Test
	void updateDisplay()
	{
		assertEquals("success", send("GraderUpdateDisplay", farm, "display", 2));
		assertEquals(forGraders("[Update Grader Display] SetStatsDisplayMode server=1 grader=%d statMode=2"), lines(port(farm)));
		assertEquals(Arrays.asList(2, 2, null), storedValues(farm, Grader::getStatsDisplayMode, 2));
	}

	@Test
	void unitOnlineSetsTheGraderOnline()
	{
		// Built unstored so grader 2 can be marked GraderResponseMissing before it is stored.
		Farm<?> farm = GraderJobs.farm();
		TestData.shed(farm)
		        .getGrader(2)
		        .setStatus(GraderStatus.GraderResponseMissing);
		TestData.store(farm);
		UnitOnlineAcknowledge ack = new UnitOnlineAcknowledge();
		ack.setGraderNumber(2);
		assertEquals("success", TestBus.request("UnitOnline", message(farm, ack)));
		// Grader 2 goes back to Online, and graders 1 and 5 are expected Online as well.
		assertEquals(List.of(Online, Online, Online), storedValues(farm, Grader::getStatus, Online));
		// Any stored version is accepted here, as storedValues has already waited for grader 2 to
		// become Online.
		assertNotNull(TestData.shed(TestData.stored(farm.getId(), f -> true))
		                      .getGrader(2)
		                      .getLastAckTime());
	}

	@Test
	void unitOfflineMarksTheGraderResponseMissing()
	{
		// The answer here is a plain map holding only the grader number, and only grader 2
		// changes.
		assertEquals("success", TestBus.request("UnitOffline", message(farm, Map.of("graderNumber", 2))));
		assertEquals(List.of(Online, GraderResponseMissing, Online), storedValues(farm, Grader::getStatus, GraderResponseMissing));
	}

	/**
	 * A grader's answer as the messaging server sends it.
	 */
	private static UWEServerMessage message(Farm<?> farm, Object answer)
	{
		// No graders are passed, so selectedGraders is an empty array; the grader is named inside
		// the answer.
		UWEServerMessage message = GraderJobs.request(farm);
		message.getData()
		       .put("message", answer);
		return message;
	}
}
