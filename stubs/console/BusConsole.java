// Stand-in for the programs at the other end of the bus (the web front end, the farm server, the messaging server): a console.
package console;

import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.vertx.TypedCopy;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Prints every message sent to an address or queue that nothing in the program consumes, as
 * "ADDRESS JSON" or "queue:NAME JSON". Reads lines "ADDRESS JSON" (a UWEServerMessage in the typed
 * form of the event bus) or "queue:NAME JSON" from standard input, sends them and prints the reply
 * or the failure code and text. End of input ends the console, not the program.
 */
public final class BusConsole
{
	private static final String MESSAGE_TYPE = "za.co.uweassist.constants.actions.UWEServerMessage";

	private BusConsole()
	{
	}

	public static void printOutbound(Vertx vertx, Set<String> addresses, Set<String> queues)
	{
		for (String address : addresses)
		{
			vertx.eventBus()
			     .consumer(address, message -> print(address + " " + json(message.body())));
		}
		for (String queue : queues)
		{
			vertx.eventBus()
			     .<String>consumer(QueuePublisher.PREFIX + queue, message -> print(QueuePublisher.PREFIX + queue + " " + message.body()));
		}
	}

	public static void readInput(Vertx vertx)
	{
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					send(vertx, line.trim());
				}
			}
			catch (Exception e)
			{
				print("console: " + e);
			}
		}, "bus-console");
		reader.setDaemon(true);
		reader.start();
	}

	private static void send(Vertx vertx, String line)
	{
		if (line.isEmpty() || line.startsWith("#"))
		{
			return;
		}
		int cut = line.indexOf(' ');
		String address = cut < 0 ? line : line.substring(0, cut);
		String json = cut < 0 ? "{}" : line.substring(cut + 1)
		                                  .trim();
		Object body;
		try
		{
			body = address.startsWith(QueuePublisher.PREFIX) ? json : new TypedCopy(json, Class.forName(MESSAGE_TYPE));
			if (body instanceof TypedCopy copy)
			{
				copy.read();
			}
		}
		catch (Exception e)
		{
			print("invalid " + address + ": " + e.getMessage());
			return;
		}
		vertx.eventBus()
		     .request(address, body)
		     .onSuccess(reply -> print("reply " + address + ": " + json(reply.body())))
		     .onFailure(error -> print(error instanceof ReplyException failure
		                               ? "failed " + address + ": " + failure.failureCode() + " " + failure.failureType() + " " + failure.getMessage()
		                               : "failed " + address + ": " + error));
	}

	private static String json(Object body)
	{
		if (body instanceof String text)
		{
			return text;
		}
		try
		{
			return TypedCopy.MAPPER.writeValueAsString(body);
		}
		catch (Exception e)
		{
			return String.valueOf(body);
		}
	}

	private static synchronized void print(String line)
	{
		System.out.println(line);
	}
}
