package za.co.seltavia.web.server;

import com.google.inject.Inject;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.vertx.TypedCopy;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgConnection;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Starts the program as BootWebServer does, once per test run, and records every message that
 * goes over the event bus; registered as the first post-startup, before the program's own.
 */
public class TestBus implements IGuicePostStartup<TestBus>
{
	/**
	 * One message the interceptor saw, with a TypedCopy body already unwrapped so tests can match
	 * the type inside it.
	 */
	public record Sent(String address, Object body)
	{
	}

	/**
	 * The interceptor adds from bus threads while test threads loop over these lists;
	 * copy-on-write iteration works on a snapshot and never throws
	 * ConcurrentModificationException.
	 */
	private static final List<Sent> SENT = new CopyOnWriteArrayList<>();
	private static final List<String> PORT_LINES = new CopyOnWriteArrayList<>();
	private static Vertx bus;
	private static long startedAt;

	@Inject
	private Vertx vertx;

	@Override
	public List<Future<Boolean>> postLoad()
	{
		// start() treats a non-null bus as "already booted", and this is set inside
		// BootWebServer.main, so later start() calls return without booting again.
		bus = vertx;
		startedAt = System.currentTimeMillis();
		vertx.eventBus()
		     .addOutboundInterceptor(context -> {
			     Object body = context.message()
			                          .body();
			     SENT.add(new Sent(context.message()
			                              .address(), body instanceof TypedCopy copy ? copy.read() : body));
			     // Without next() the message would never be delivered.
			     context.next();
		     });
		return List.of(Future.succeededFuture(true));
	}

	@Override
	public Integer sortOrder()
	{
		// Zero places this before the program's own post-startups, so messages they send are
		// recorded too.
		return 0;
	}

	/**
	 * The first call empties the tests' database (DB_NAME, which the pom sets to webserver_test), so
	 * each run starts from the schema the program creates.
	 */
	public static synchronized void start()
	{
		// synchronized plus this check means concurrent first callers boot the program only once.
		if (bus == null)
		{
			// Autoflush stays on. Only println(String) is overridden, so lines written with print
			// or println(Object) are not captured.
			System.setOut(new PrintStream(System.out, true)
			{
				@Override
				public void println(String line)
				{
					if (line != null && line.startsWith("COM"))
					{
						PORT_LINES.add(line);
					}
					super.println(line);
				}
			});
			// Emptied before the boot, so the program creates its schema on an empty public
			// schema.
			emptyDatabase();
			BootWebServer.main(new String[0]);
		}
	}

	private static void emptyDatabase()
	{
		Vertx vertx = Vertx.vertx();
		PgConnectOptions options = new PgConnectOptions().setHost(setting("DB_HOST", "localhost"))
		                                                 .setPort(Integer.parseInt(setting("DB_PORT", "5432")))
		                                                 .setDatabase(setting("DB_NAME", "webserver_test"))
		                                                 .setUser(setting("DB_USER", "webserver"))
		                                                 .setPassword(setting("DB_PASSWORD", "webserver"));
		try
		{
			// cascade drops everything in the schema. eventually closes the connection whether the
			// query succeeds or fails.
			PgConnection.connect(vertx, options)
			            .compose(connection -> connection.query("drop schema public cascade; create schema public")
			                                             .execute()
			                                             .eventually(() -> connection.close()))
			            .toCompletionStage()
			            .toCompletableFuture()
			            .get(30, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// Any failure, including the 30-second timeout, stops the run before the program
			// starts.
			throw new IllegalStateException("The test database cannot be emptied", e);
		}
		finally
		{
			// This short-lived Vertx is separate from the program's and is closed in every case.
			vertx.close();
		}
	}

	private static String setting(String name, String fallback)
	{
		// A system property wins over an environment variable of the same name; a blank value
		// counts as unset.
		String value = System.getProperty(name, System.getenv(name));
		return value == null || value.isBlank() ? fallback : value;
	}

	/**
	 * Waits until the program's one-off season session persistence, 30 seconds after its start, has
	 * run, so that it cannot store an older copy of the farm of a test that sets the system session.
	 */
	public static void afterTheInitialPersist() throws InterruptedException
	{
		start();
		// The 30-second persistence plus a 5-second margin. If this is called 10 s after start, it
		// sleeps 25 s; after 35 s it does not sleep.
		long wait = startedAt + 35_000 - System.currentTimeMillis();
		if (wait > 0)
		{
			Thread.sleep(wait);
		}
	}

	/**
	 * Sends the message to the address and waits for the reply; a failure is thrown.
	 */
	public static Object request(String address, UWEServerMessage message)
	{
		start();
		// The 20-second send timeout is shorter than the 30-second wait in await, so a missing
		// reply fails with the bus's timeout.
		return await(bus.eventBus()
		                .request(address, TypedCopy.of(message), new DeliveryOptions().setSendTimeout(20000))).body();
	}

	public static Object requestQueue(String queue, String json)
	{
		start();
		return await(bus.eventBus()
		                .request("queue:" + queue, json, new DeliveryOptions().setSendTimeout(20000))).body();
	}

	private static Message<Object> await(Future<Message<Object>> reply)
	{
		try
		{
			return reply.toCompletionStage()
			            .toCompletableFuture()
			            .get(30, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// The cause of the ExecutionException is kept, so the message carries the reply's
			// failure text, which tests look for.
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * The bodies sent to the address so far that match, waiting up to five seconds for at least one.
	 */
	public static <T> List<T> sent(String address, Class<T> type, Predicate<T> matching)
	{
		// Each pass rescans every recorded message, so the result holds all matches so far. After
		// five seconds with none, it is empty.
		long until = System.currentTimeMillis() + 5000;
		List<T> found = new ArrayList<>();
		while (found.isEmpty() && System.currentTimeMillis() < until)
		{
			for (Sent sent : SENT)
			{
				if (sent.address()
				        .equals(address) && type.isInstance(sent.body()) && matching.test(type.cast(sent.body())))
				{
					found.add(type.cast(sent.body()));
				}
			}
			if (found.isEmpty())
			{
				sleep();
			}
		}
		return found;
	}

	/**
	 * The FarmUpdate actions of that kind sent so far about the farm, waiting up to five seconds for one.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List<FarmIdentifiableAction<?>> farmUpdates(UUID farmId, FarmAction action)
	{
		// sent returns a list of the raw class, hence the unchecked cast.
		return (List) sent("FarmUpdate", FarmIdentifiableAction.class, update -> update.getFarmAction() == action && farmId.equals(update.getServerMessage()
		                                                                                                                                   .getFarmId()));
	}

	/**
	 * The lines the COM-port stand-in has written so far that contain the text, waiting up to five
	 * seconds for at least one.
	 */
	public static List<String> portLines(String containing)
	{
		long until = System.currentTimeMillis() + 5000;
		List<String> found = new ArrayList<>();
		while (found.isEmpty() && System.currentTimeMillis() < until)
		{
			// Lines are only collected while found is empty, so no line is added twice.
			PORT_LINES.stream()
			          .filter(line -> line.contains(containing))
			          .forEach(found::add);
			if (found.isEmpty())
			{
				sleep();
			}
		}
		return found;
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread()
			      .interrupt();
		}
	}
}
