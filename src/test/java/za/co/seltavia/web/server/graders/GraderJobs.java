package za.co.seltavia.web.server.graders;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.IntStream;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.seltavia.web.server.TypeMappings;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.web.dto.GraderDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Farms and requests for the grader jobs. Each farm has COM ports of its own (from 1000 up, above
 * the other tests' ports), so the stand-in's lines of one test are told apart from another's.
 */
final class GraderJobs
{
	/**
	 * This counter is shared by every test class in the JVM. farm() is synchronized so that two
	 * farms never get the same port pair.
	 */
	private static int nextPort = 1000;

	private GraderJobs()
	{
	}

	/**
	 * TestData's farm, not stored yet, on the next free pair of ports, with a disabled grader 5 on
	 * server 1.
	 */
	static synchronized Farm<?> farm()
	{
		// TestData's farm is built on nextPort as server 1's port. Server 2's lines are read from
		// nextPort + 1.
		Farm<?> farm = TestData.farm(false, nextPort);
		Server server = TestData.server(1, nextPort, new UWEGraderConnectionProperties<>().configureForLora2(), 1, 2, 5);
		// Index 2 is grader 5, the third number passed above.
		server.getGraders()
		      .get(2)
		      .setEnabled(false);
		// This server replaces TestData's own server 1 at index 0.
		TestData.shed(farm)
		        .getServers()
		        .set(0, server);
		// The counter steps by two so the next farm's pair never overlaps this one, e.g.
		// 1000/1001, then 1002/1003.
		nextPort += 2;
		return farm;
	}

	static Farm<?> stored()
	{
		return TestData.store(farm());
	}

	/**
	 * Server 1's port.
	 */
	static int port(Farm<?> farm)
	{
		return TestData.shed(farm)
		               .getServer(1)
		               .getConnection()
		               .getComPort();
	}

	/**
	 * A request about the farm's shed with the graders selected as the web client maps them.
	 */
	static UWEServerMessage request(Farm<?> farm, int... graders)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farm.getId());
		message.setPackshedId(TestData.shed(farm)
		                              .getId());
		// With no grader numbers given, the array is empty and nothing is selected.
		message.getData()
		       .put("selectedGraders", Arrays.stream(graders)
		                                     .mapToObj(n -> TypeMappings.INSTANCE.toGraderDTO((Grader) TestData.shed(farm)
		                                                                                                       .getGrader(n)))
		                                     .toArray(GraderDTO[]::new));
		return message;
	}

	/**
	 * Sends the request selecting graders 1, 2 and the disabled 5, with the data given as name,
	 * value pairs; returns the reply.
	 */
	static Object send(String address, Farm<?> farm, Object... data)
	{
		// Grader 5 is always selected, so every job is seen skipping a disabled grader.
		UWEServerMessage message = request(farm, 1, 2, 5);
		// The data is read in name, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < data.length; i += 2)
		{
			message.getData()
			       .put((String) data[i], data[i + 1]);
		}
		return TestBus.request(address, message);
	}

	/**
	 * Sends to a new farm, expects "success" and returns the lines written to server 1's port.
	 */
	static List<String> run(String address, Object... data)
	{
		Farm<?> farm = stored();
		assertEquals("success", send(address, farm, data));
		return lines(port(farm));
	}

	/**
	 * What the stand-in wrote to the port so far, each line without the port: "[group] command".
	 */
	static List<String> lines(int port)
	{
		// The trailing " [" keeps "COM100" from matching lines of "COM1000".
		return TestBus.portLines("COM" + port + " [")
		              .stream()
		              .map(line -> line.substring(line.indexOf('[')))
		              .toList();
	}

	/**
	 * The line for graders 1 and 2 of server 1, in that order; the format takes the grader number.
	 */
	static List<String> forGraders(String format)
	{
		return IntStream.of(1, 2)
		                .mapToObj(format::formatted)
		                .toList();
	}

	/**
	 * The value of graders 1, 2 and 5 as stored, once grader 2's is the one expected.
	 */
	static List<Object> storedValues(Farm<?> farm, Function<Grader<?>, Object> value, Object expected)
	{
		// The farm is read only once grader 2 holds the expected value, so the list reflects the
		// finished update.
		PackingShed<?> shed = TestData.shed(TestData.stored(farm.getId(), f -> Objects.equals(expected, value.apply(TestData.shed(f)
		                                                                                                                .getGrader(2)))));
		// Grader 5 is disabled and shows what a skipped grader keeps.
		return IntStream.of(1, 2, 5)
		                .mapToObj(n -> value.apply(shed.getGrader(n)))
		                .toList();
	}
}
