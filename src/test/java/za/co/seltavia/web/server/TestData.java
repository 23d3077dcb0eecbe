package za.co.seltavia.web.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import org.hibernate.reactive.mutiny.Mutiny;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.smallrye.mutiny.Uni;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.GraderStatus;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.server.services.IFarmService;

/**
 * Builds and stores the data the tests run on.
 */
public final class TestData
{
	/**
	 * Only static helpers; never instantiated.
	 */
	private TestData()
	{
	}

	/**
	 * A farm with one packing shed holding two servers: server 1 on COM port comPortBase with graders
	 * 1 and 2, server 2 on comPortBase + 1 with graders 3 and 4 (grader 4 disabled) and no connection
	 * properties; one scanner on comPortBase + 10; a "Default Category" with material 1.
	 */
	public static Farm<?> farm(boolean system, int comPortBase)
	{
		Farm<?> farm = new Farm<>();
		farm.setId(UUID.randomUUID());
		farm.setName("Farm " + farm.getId());
		farm.setSystem(system);
		// The shed is always marked system, whatever the farm's own flag is.
		PackingShed<?> shed = new PackingShed<>().setId(UUID.randomUUID())
		                                         .setName("Shed 1")
		                                         .setSystem(true);
		shed.getServers()
		    .add(server(1, comPortBase, new UWEGraderConnectionProperties<>().configureForLora2(), 1, 2));
		shed.getServers()
		    .add(server(2, comPortBase + 1, null, 3, 4));
		// get(1) is the second grader added to server 2, which is grader 4.
		shed.getServer(2)
		    .getGraders()
		    .get(1)
		    .setEnabled(false);
		UWEGraderScannerDefinition scanner = new UWEGraderScannerDefinition();
		scanner.setId(UUID.randomUUID());
		// With base 300: servers on 300 and 301, scanner on 310. The tests space their bases two
		// apart (300–304, 320–326), so no two farms share a port.
		scanner.setComPort(comPortBase + 10);
		shed.getScanners()
		    .add(scanner);
		farm.getPackingSheds()
		    .add(shed);
		MaterialCategory category = new MaterialCategory();
		category.setId(UUID.randomUUID());
		category.setName("Default Category");
		Material<?> material = new Material<>();
		material.setId(UUID.randomUUID());
		material.setName("Material 01");
		MaterialImage<?> image = new MaterialImage<>();
		image.setId(UUID.randomUUID());
		image.setImageNumber(1);
		image.setChecksum(100);
		image.setFileName("one.jpg");
		material.setImages(image);
		material.setCategory(category);
		category.getMaterials()
		        .add(material);
		farm.getMaterialCategories()
		    .add(category);
		return farm;
	}

	public static Server server(int number, int comPort, UWEGraderConnectionProperties<?> properties, int... graderNumbers)
	{
		Server server = new Server().setServerNumber(number)
		                            .setConnection(new ComPortConnection<>(comPort, ComPortType.Device));
		server.setId(UUID.randomUUID());
		server.setEnabled(true);
		server.setProperties(properties);
		server.setGraderCount(graderNumbers.length);
		for (int graderNumber : graderNumbers)
		{
			Grader<?> grader = new Grader<>();
			grader.setId(UUID.randomUUID());
			grader.setGraderNumber(graderNumber);
			// Station numbers equal grader numbers; the block tests rely on grader 1 being at
			// station 1 and grader 3 at station 3.
			grader.setStationNumber(graderNumber);
			grader.setEnabled(true);
			grader.setStatus(GraderStatus.Online);
			server.getGraders()
			      .add(grader);
		}
		return server;
	}

	/**
	 * A packing session of the farm's first shed, planned now, with one line holding a station per
	 * grader of the shed.
	 */
	public static PackingSession<?> session(Farm<?> farm)
	{
		PackingSession<?> session = new PackingSession<>();
		session.setId(UUID.randomUUID());
		session.setName("Session " + session.getId());
		session.setFarmId(farm.getId());
		session.setPackshedId(shed(farm).getId());
		session.setPlanningDate(OffsetDateTime.now());
		SessionLine line = new SessionLine();
		line.setId(UUID.randomUUID());
		line.setName("Line 1");
		for (Grader<?> grader : shed(farm).getAllGraders())
		{
			Station<?> station = new Station<>();
			station.setId(UUID.randomUUID());
			station.setStationNumber(grader.getStationNumber());
			station.setGraderNumber(grader.getGraderNumber());
			line.getStations()
			    .add(station);
		}
		session.getLines()
		       .add(line);
		return session;
	}

	public static PackingSession<?> store(PackingSession<?> session)
	{
		// Writes the row directly rather than through a service. The data column holds the whole
		// session as JSON.
		insert("insert into packing_session (id, farm_id, packshed_id, data) values (:id, :farm, :shed, :data)",
		       Map.of("id", session.getId(), "farm", session.getFarmId(), "shed", session.getPackshedId(), "data", json(session)));
		return session;
	}

	public static String json(Object value)
	{
		try
		{
			// The program's own mapper, so the JSON has the shape the program reads back.
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                    .writeValueAsString(value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A message about the farm and its first shed, with the data given as name, value pairs.
	 */
	public static UWEServerMessage message(Farm<?> farm, Object... data)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farm.getId());
		message.setPackshedId(shed(farm).getId());
		// Data is name, value pairs: message(farm, "stationNumber", 1) gives {stationNumber=1}. An
		// odd count or a non-String name throws.
		for (int i = 0; i < data.length; i += 2)
		{
			message.getData()
			       .put((String) data[i], data[i + 1]);
		}
		return message;
	}

	public static PackingShed<?> shed(Farm<?> farm)
	{
		return farm.getPackingSheds()
		           .get(0);
	}

	/**
	 * Runs the work in a transaction of the program's session factory and waits for it.
	 */
	public static <T> T inTransaction(Function<Mutiny.Session, Uni<T>> work)
	{
		TestBus.start();
		// Blocks the calling thread until the transaction ends, so this must not be called from a
		// Vert.x event-loop thread.
		return IGuiceContext.get(Mutiny.SessionFactory.class)
		                    .withTransaction(work)
		                    .await()
		                    .indefinitely();
	}

	public static Farm<?> store(Farm<?> farm)
	{
		TestBus.start();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		// Stores the whole farm under its own id and returns what the service gives back.
		return inTransaction(session -> farms.updateFarm(session, farm.getId(), farm, null));
	}

	/**
	 * The farm as stored once it passes the test, else as last read after five seconds: the farm
	 * server stand-in stores what a job asks for after the job has replied.
	 */
	public static Farm<?> stored(UUID farmId, Predicate<Farm<?>> until)
	{
		TestBus.start();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		return eventually(() -> inTransaction(session -> farms.getFarm(session, farmId, null)), farm -> farm != null && until.test(farm));
	}

	/**
	 * What is read once it passes the test, else what is read after five seconds.
	 */
	public static <T> T eventually(Supplier<T> read, Predicate<T> until)
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			T value = read.get();
			// The deadline is checked only after a read, so there is always at least one read. A
			// value that still fails the test is returned anyway, and the caller's assertion
			// decides.
			if (until.test(value) || System.currentTimeMillis() > end)
			{
				return value;
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Inserts a row; the values are bound as parameters.
	 */
	public static void insert(String sql, Map<String, Object> values)
	{
		inTransaction(session -> {
			Mutiny.MutationQuery query = session.createNativeQuery(sql);
			// Each key must match a :name in the SQL.
			values.forEach(query::setParameter);
			return query.executeUpdate();
		});
	}
}
