/*
 * Each test sends one clearing job to a new stored farm through GraderJobs.run. That request
 * selects graders 1, 2 and the disabled 5 of server 1. The test then compares the lines written to
 * server 1's port with one line per enabled grader, 1 then 2. The session variant names a packing
 * session and selects no graders, so its lines are read from both servers' ports.
 */
package za.co.seltavia.web.server.graders;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.constants.actions.UWEServerMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static za.co.seltavia.web.server.graders.GraderJobs.forGraders;
import static za.co.seltavia.web.server.graders.GraderJobs.lines;
import static za.co.seltavia.web.server.graders.GraderJobs.port;
import static za.co.seltavia.web.server.graders.GraderJobs.run;

/**
 * The clearing jobs: one command per enabled selected grader, queued on its server's port.
 */
class GraderClearTasksTest
{
	@Test
	void clearStatistics()
	{
		assertEquals(forGraders("[Clear Statistics] ClearStatistics server=1 grader=%d"), run("GraderClearStatisticsTask"));
	}

	/**
	 * Grader 3 sits on server 2, which has no connection properties: it gets the default timing.
	 */
	@Test
	void clearStatisticsForSessionTargetsTheSessionsEnabledGraders()
	{
		// The message carries farm, shed and session ids but no selectedGraders entry. The
		// expected lines show the job finding the enabled graders itself, and disabled grader 5
		// gets no line on either port.
		Farm<?> farm = GraderJobs.stored();
		PackingSession<?> session = TestData.store(TestData.session(farm));
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farm.getId());
		message.setPackshedId(TestData.shed(farm)
		                              .getId());
		message.setPackingSessionId(session.getId());

		assertEquals("success", TestBus.request("GraderClearStatisticsForSessionTask", message));
		assertEquals(forGraders("[Clear Statistics For Session] ClearStatistics server=1 grader=%d"), lines(port(farm)));
		// Server 2's port is one above server 1's, and grader 3 is the only grader expected there.
		assertEquals(List.of("[Clear Statistics For Session] ClearStatistics server=2 grader=3"), lines(port(farm) + 1));
	}

	@Test
	void clearSession()
	{
		assertEquals(forGraders("[Clear Session] ClearSession server=1 grader=%d"), run("GraderClearSessionTask"));
	}

	@Test
	void clearUIDBuffers()
	{
		assertEquals(forGraders("[Clear UID Buffers] ClearUIDFifoBuffers server=1 grader=%d"), run("GraderClearUIDBufferTask"));
	}

	@Test
	void formatUID()
	{
		assertEquals(forGraders("[Format UID NR] ClearUIDStore server=1 grader=%d"), run("GraderFormatUIDTask"));
	}

	@Test
	void clearInstructions()
	{
		assertEquals(forGraders("[Clear Instructions] ClearPackInstructions server=1 grader=%d"), run("GraderClearInstructionsTask"));
	}

	@Test
	void clearDisplay()
	{
		assertEquals(forGraders("[Clear Login Display] ClearLogInDisplay server=1 grader=%d"), run("GraderClearDisplayTask"));
	}

	@Test
	void clearImages()
	{
		assertEquals(forGraders("[Clear Images] ClearGrader server=1 grader=%d"), run("GraderClearImagesTask"));
	}

	@Test
	void clearAllImagesOnFlash()
	{
		assertEquals(forGraders("[Clear Images] ClearImagesAllOnFlashGrader server=1 grader=%d"), run("GraderClearImageAllFlashTask"));
	}

	@Test
	void clearImagesUnderItsOtherAddress()
	{
		// The ClearImages address is expected to queue exactly the same command as
		// GraderClearImageAllFlashTask.
		assertEquals(forGraders("[Clear Images] ClearImagesAllOnFlashGrader server=1 grader=%d"), run("ClearImages"));
	}

	@Test
	void clearOneImageLocation()
	{
		// The value sent under the "filter" key, 7, is expected back as the command's fileNumber.
		assertEquals(forGraders("[Clear Images] ClearImageGrader server=1 grader=%d fileNumber=7"), run("GraderClearImageLocation", "filter", "7"));
	}
}
