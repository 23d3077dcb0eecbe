/*
 * Parameterised tests for rules the grader jobs share, each run against a new stored farm from the
 * farm field. One checks that five kinds of bad request reply "success" but write nothing. One
 * checks that four jobs fail when the shed id is unknown. The last checks that every listed job
 * still writes to grader 3 on server 2, a server without connection properties.
 */
package za.co.seltavia.web.server.graders;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import za.co.seltavia.web.server.TestBus;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.GraderDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.seltavia.web.server.graders.GraderJobs.lines;
import static za.co.seltavia.web.server.graders.GraderJobs.port;
import static za.co.seltavia.web.server.graders.GraderJobs.request;
import static za.co.seltavia.web.server.graders.GraderJobs.stored;

/**
 * What the grader tasks share: when they queue nothing, when they fail, and the timing each
 * port's sender gets.
 */
class GraderTaskRulesTest
{
	/**
	 * JUnit builds a new test instance per invocation by default, so each address gets its own
	 * farm and its own pair of ports.
	 */
	private final Farm<?> farm = stored();

	/**
	 * Both farm lookups: by id alone (ClearStatistics) and through the grader system's token (Reset).
	 * The request after the others is the only one that reaches the port.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"GraderClearStatisticsTask", "GraderResetTask"})
	void anEmptySelectionOrAMissingOrUnknownFarmOrShedQueuesNothing(String address)
	{
		// There are five changes: an empty selection, a null farm id, a null shed id, and a random
		// farm or shed id that matches nothing stored. Each is applied to a fresh request for
		// grader 1.
		Stream.<Consumer<UWEServerMessage>>of(m -> m.getData()
		                                            .put("selectedGraders", new GraderDTO[0]), m -> m.setFarmId(null), m -> m.setPackshedId(null),
		                                      m -> m.setFarmId(UUID.randomUUID()), m -> m.setPackshedId(UUID.randomUUID()))
		      .forEach(change -> {
			      UWEServerMessage message = request(farm, 1);
			      change.accept(message);
			      assertEquals("success", TestBus.request(address, message));
		      });
		// A valid request for grader 2 comes last. If any earlier request had queued a command,
		// the port would hold more than this one line.
		assertEquals("success", TestBus.request(address, request(farm, 2)));
		assertEquals(1, lines(port(farm)).size());
		assertTrue(lines(port(farm)).get(0)
		                            .endsWith("server=1 grader=2"));
	}

	/**
	 * The clock-in and update jobs do not pass over a shed they cannot find; each failure names its
	 * own task.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"GraderEnableClockInTask", "GraderDisableClockInTask", "GraderUpdateWasteTare", "GraderUpdateFilter"})
	void someJobsFailForAnUnknownShed(String address)
	{
		UWEServerMessage message = request(farm, 1);
		message.setPackshedId(UUID.randomUUID());
		// Both waste and filter are set so the two update jobs get their data and fail only on the
		// shed.
		message.getData()
		       .put("waste", "1.5");
		message.getData()
		       .put("filter", 3);
		// A failure reply surfaces as an IllegalStateException. Its message must hold "500) "
		// followed by the address, so each job is seen to report under its own name.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request(address, message)).getMessage()
		                                                                                            .contains("500) " + address + " - "));
	}

	@ParameterizedTest
	@ValueSource(strings = {"GraderClearSessionTask", "GraderClearStatisticsTask", "GraderClearUIDBufferTask", "GraderFormatUIDTask", "GraderClearInstructionsTask",
	                        "GraderClearDisplayTask", "GraderClearImagesTask", "GraderClearImageAllFlashTask", "ClearImages", "GraderClearImageLocation",
	                        "GraderResetTask", "GraderCheckOnlineTask", "GraderEnableClockInTask", "GraderDisableClockInTask",
	                        "GraderStopSimulationTask", "GraderStopUIDSimulationTask", "GraderStartUIDSimulationTask",
	                        "GraderStartUID5MinuteSimulationTask", "GraderStartUID15MinuteSimulationTask", "GraderStartStaffSwapUIDSimulationTask",
	                        "GraderUpdateFilter", "GraderUpdateStyle", "GraderUpdateWasteTare", "GraderUpdateWeights"})
	void aGraderOnAServerWithoutConnectionPropertiesGetsTheDefaults(String address)
	{
		// Grader 1 sits on server 1 and grader 3 on server 2. The data read by every job in the
		// list is set at once, so one message serves them all.
		UWEServerMessage message = request(farm, 1, 3);
		message.getData()
		       .put("filter", 3);
		message.getData()
		       .put("style", 4);
		message.getData()
		       .put("waste", "1.5");
		message.getData()
		       .put("standardWeights", "{\"weight1\":1,\"weight2\":2,\"weight3\":3,\"weight4\":4,\"weight5\":5,\"weight6\":6,\"weight7\":7}");
		assertEquals("success", TestBus.request(address, message));
		// Server 2's port is one above server 1's.
		assertTrue(lines(port(farm) + 1).stream()
		                                .anyMatch(line -> line.contains("server=2 grader=3")));
	}
}
