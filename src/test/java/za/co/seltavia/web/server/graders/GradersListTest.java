/*
 * Each test sends one fetch for a new stored farm with socket id socket-1. It then reads the
 * DataToWebClient messages for that farm and the given listener name, expecting exactly one. The
 * list jobs put a list of GraderDTO under "data", and the single-grader job puts one GraderDTO
 * there.
 */
package za.co.seltavia.web.server.graders;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.GraderDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static za.co.seltavia.web.server.graders.GraderJobs.stored;

/**
 * The jobs that send graders to the web client over DataToWebClient.
 */
class GradersListTest
{
	private final Farm<?> farm = stored();

	@Test
	void listsEveryGraderOfTheShedToTheGroup()
	{
		UWEServerMessage sent = fetch("GradersListDataFetch", "GradersListWebUpdates");
		// All five graders of the shed are listed, by number.
		assertEquals(List.of(1, 2, 3, 4, 5), numbers(sent.getData()
		                                                 .get("data")));
		assertEquals("socket-1", sent.getData()
		                             .get("socketId"));
		assertEquals("GradersListWebUpdates", sent.getGroupName());
	}

	@Test
	void selectListHoldsTheEnabledGradersUnselected()
	{
		UWEServerMessage sent = fetch("GradersSelectListDataFetch", "GradersSelectListWebUpdates");
		// Graders 4 and 5 are left out; grader 5 is the one GraderJobs.farm disables.
		assertEquals(List.of(1, 2, 3), numbers(sent.getData()
		                                           .get("data")));
		assertEquals(List.of(false, false, false), ((List<?>) sent.getData()
		                                                          .get("data")).stream()
		                                                                       .map(dto -> ((GraderDTO) dto).getSelected())
		                                                                       .toList());
	}

	@Test
	void sendsOneGraderToTheSocket()
	{
		// The grader is named by grader 3's id as a string, and its DTO goes to the grader-service
		// listener.
		UWEServerMessage sent = fetch("GraderToWeb", "grader-service", "graderId", TestData.shed(farm)
		                                                                                 .getGrader(3)
		                                                                                 .getId()
		                                                                                 .toString());
		assertEquals(3, ((GraderDTO) sent.getData()
		                                 .get("data")).getGraderNumber());
	}

	private UWEServerMessage fetch(String address, String listener, String... data)
	{
		UWEServerMessage message = GraderJobs.request(farm);
		message.setSocketId("socket-1");
		// Only the first name and value pair is used; any further arguments are ignored.
		if (data.length > 0)
		{
			message.getData()
			       .put(data[0], data[1]);
		}
		assertEquals("success", TestBus.request(address, message));
		// Filtering by farm id keeps out messages sent for other tests' farms, since each instance
		// has its own farm.
		List<UWEServerMessage> sent = TestBus.sent("DataToWebClient", UWEServerMessage.class, m -> farm.getId()
		                                                                                                 .equals(m.getFarmId()) && listener.equals(m.getData()
		                                                                                                                                             .get("listener-name")));
		assertEquals(1, sent.size());
		return sent.get(0);
	}

	private static List<Integer> numbers(Object dtos)
	{
		return ((List<?>) dtos).stream()
		                       .map(dto -> ((GraderDTO) dto).getGraderNumber())
		                       .toList();
	}
}
