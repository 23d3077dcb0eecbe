// Stand-in for GuicedEE's injection context: builds the Guice injector, wires the event-bus and queue consumers, runs the post-startups.
package com.guicedee.guicedinjection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.guicedee.client.CallScope;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.vertx.TypedCopy;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import console.BusConsole;
import console.FarmServer;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GuiceContext
{
	private static final Logger log = LogManager.getLogger(GuiceContext.class);
	private static final GuiceContext INSTANCE = new GuiceContext();

	private Injector injector;
	private Vertx vertx;
	/**
	 * Event-bus addresses and queue names that something here publishes to and nothing here consumes.
	 */
	private final Set<String> outboundAddresses = new TreeSet<>();
	private final Set<String> outboundQueues = new TreeSet<>();

	public static GuiceContext instance()
	{
		return INSTANCE;
	}

	/**
	 * The application-wide Jackson mapper: java.time as ISO text, unknown properties ignored.
	 */
	public static ObjectMapper defaultObjectMapper()
	{
		return new ObjectMapper().registerModule(new JavaTimeModule())
		                         .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
		                         .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
		                         .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	public Injector getInjector()
	{
		if (injector == null)
		{
			throw new IllegalStateException("GuiceContext.instance().inject() has not run");
		}
		return injector;
	}

	/**
	 * Builds the injector over the packages the IGuiceScanModuleInclusions services name, registers
	 * the consumers, starts the console stand-in and runs the post-startups; the Vert.x threads keep
	 * the program running.
	 */
	public synchronized Injector inject()
	{
		if (injector != null)
		{
			return injector;
		}
		List<String> packages = new ArrayList<>();
		ServiceLoader.load(IGuiceScanModuleInclusions.class)
		             .forEach(inclusion -> packages.addAll(inclusion.includeModules()));
		vertx = Vertx.vertx();
		vertx.eventBus()
		     .registerDefaultCodec(TypedCopy.class, new TypedCopy.Codec());
		try (ScanResult scan = new ClassGraph().enableAllInfo()
		                                       .acceptPackages(packages.toArray(String[]::new))
		                                       .scan())
		{
			List<Class<?>> classes = new ArrayList<>();
			for (ClassInfo info : scan.getAllClasses())
			{
				try
				{
					classes.add(info.loadClass());
				}
				catch (LinkageError | IllegalArgumentException e)
				{
					log.warn("Class {} is not loaded: {}", info.getName(), e.toString());
				}
			}
			// the farm server stand-in consumes FarmUpdate and StaffUpdate
			classes.add(FarmServer.class);
			List<Module> modules = new ArrayList<>();
			modules.add(coreModule(classes));
			ServiceLoader.load(Module.class)
			             .forEach(modules::add);
			injector = Guice.createInjector(modules);
			registerConsumers(classes);
		}
		if (!"false".equals(System.getProperty("console.enabled")))
		{
			BusConsole.printOutbound(vertx, outboundAddresses, outboundQueues);
		}
		runPostStartups();
		if (!"false".equals(System.getProperty("console.enabled")))
		{
			BusConsole.readInput(vertx);
		}
		return injector;
	}

	/**
	 * Binds Vertx, the shared mapper and every @Named VertxEventPublisher and QueuePublisher field the
	 * scanned classes declare, keyed by full type and name.
	 */
	private Module coreModule(List<Class<?>> classes)
	{
		Map<Key<?>, Object> publishers = new HashMap<>();
		for (Class<?> type : classes)
		{
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			{
				for (Field field : c.getDeclaredFields())
				{
					String name = namedValue(field);
					if (name == null)
					{
						continue;
					}
					Key<?> key = Key.get(field.getGenericType(), Names.named(name));
					if (field.getType() == VertxEventPublisher.class)
					{
						publishers.put(key, new VertxEventPublisher<>(vertx, name));
						outboundAddresses.add(name);
					}
					else if (field.getType() == QueuePublisher.class)
					{
						publishers.put(key, new QueuePublisher(vertx, name));
						outboundQueues.add(name);
					}
				}
			}
		}
		ObjectMapper mapper = defaultObjectMapper();
		return binder -> {
			binder.bind(Vertx.class)
			      .toInstance(vertx);
			binder.bind(ObjectBinderKeys.DefaultObjectMapper)
			      .toInstance(mapper);
			publishers.forEach((key, publisher) -> bindPublisher(binder, key, publisher));
		};
	}

	@SuppressWarnings("unchecked")
	private static void bindPublisher(com.google.inject.Binder binder, Key<?> key, Object publisher)
	{
		binder.bind((Key<Object>) key)
		      .toInstance(publisher);
	}

	private static String namedValue(Field field)
	{
		com.google.inject.name.Named guiceNamed = field.getAnnotation(com.google.inject.name.Named.class);
		if (guiceNamed != null)
		{
			return guiceNamed.value();
		}
		jakarta.inject.Named named = field.getAnnotation(jakarta.inject.Named.class);
		return named == null ? null : named.value();
	}

	private void registerConsumers(List<Class<?>> classes)
	{
		ObjectMapper mapper = injector.getInstance(ObjectBinderKeys.DefaultObjectMapper);
		for (Class<?> type : classes)
		{
			for (Method method : type.getDeclaredMethods())
			{
				VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
				if (definition != null)
				{
					registerHandler(injector.getInstance(type), method, definition);
					outboundAddresses.remove(definition.value());
					if (definition.value()
					              .startsWith(QueuePublisher.PREFIX))
					{
						outboundQueues.remove(definition.value()
						                                .substring(QueuePublisher.PREFIX.length()));
					}
				}
			}
			QueueDefinition queue = type.getAnnotation(QueueDefinition.class);
			if (queue != null)
			{
				registerQueue(type, queue.value(), mapper);
				outboundQueues.remove(queue.value());
			}
		}
	}

	/**
	 * Calls the handler with each message and subscribes the Uni it returns; the handler replies
	 * itself. A handler on a named worker pool runs at most workerPoolSize messages at a time, the next
	 * waiting until a Uni ends. Handlers run on the event loop, where Hibernate Reactive sessions work.
	 */
	private void registerHandler(Object listener, Method method, VertxEventDefinition definition)
	{
		String address = definition.value();
		Limiter limiter = definition.options()
		                            .worker() && !definition.options()
		                                                    .workerPool()
		                                                    .isEmpty() ? new Limiter(definition.options()
		                                                                                      .workerPoolSize()) : null;
		vertx.eventBus()
		     .<Object>consumer(address, message -> {
			     if (limiter == null)
			     {
				     call(listener, method, address, message, () -> {});
			     }
			     else
			     {
				     limiter.submit(Vertx.currentContext(), done -> call(listener, method, address, message, done));
			     }
		     });
		log.debug("Consuming {} with {}.{}", address, listener.getClass()
		                                                      .getSimpleName(), method.getName());
	}

	private static void call(Object listener, Method method, String address, Message<Object> message, Runnable done)
	{
		try
		{
			Uni<?> result = (Uni<?>) method.invoke(listener, message);
			result.subscribe()
			      .with(item -> done.run(), error -> {
				      log.debug("{} ended with {}", address, error.toString());
				      done.run();
			      });
		}
		catch (IllegalAccessException | InvocationTargetException | RuntimeException e)
		{
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			log.error("Handler of {} threw", address, cause);
			message.fail(500, address + " - " + cause.getMessage());
			done.run();
		}
	}

	/**
	 * Turns each queued JSON text into a UWEServerMessage and hands it to the listener's
	 * processMessage; the console gets "done" or the failure back.
	 */
	private void registerQueue(Class<?> type, String queue, ObjectMapper mapper)
	{
		Class<?> messageType;
		Method processMessage;
		try
		{
			messageType = Class.forName("za.co.uweassist.constants.actions.UWEServerMessage");
			processMessage = type.getMethod("processMessage", messageType);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Queue listener " + type + " has no processMessage", e);
		}
		Object listener = injector.getInstance(type);
		vertx.eventBus()
		     .<String>consumer(QueuePublisher.PREFIX + queue, message -> {
			     try
			     {
				     CallScope.enter(mapper.readTree(message.body())
				                           .path("localStorageKey")
				                           .asText(null));
				     processMessage.invoke(listener, mapper.readValue(message.body(), messageType));
				     message.reply("done");
			     }
			     catch (Exception e)
			     {
				     Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				     log.error("Queue {} could not process a message", queue, cause);
				     message.fail(500, queue + " - " + cause.getMessage());
			     }
			     finally
			     {
				     CallScope.exit();
			     }
		     });
	}

	/**
	 * Runs both kinds of post-startup hook found through the service loader, obtained from the
	 * injector, in ascending sortOrder; each sort group's Futures and Unis end before the next starts.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void runPostStartups()
	{
		TreeMap<Integer, List<Object>> groups = new TreeMap<>();
		List<Class<?>> types = new ArrayList<>();
		ServiceLoader.load(IGuicePostStartup.class)
		             .stream()
		             .forEach(provider -> types.add(provider.type()));
		ServiceLoader.load(com.guicedee.client.services.lifecycle.IGuicePostStartup.class)
		             .stream()
		             .forEach(provider -> types.add(provider.type()));
		for (Class<?> type : types)
		{
			Object hook = injector.getInstance(type);
			Integer order = hook instanceof IGuicePostStartup startup ? startup.sortOrder()
			                                                          : ((com.guicedee.client.services.lifecycle.IGuicePostStartup) hook).sortOrder();
			groups.computeIfAbsent(order, k -> new ArrayList<>())
			      .add(hook);
		}
		groups.forEach((order, hooks) -> {
			List<CompletableFuture<?>> running = new ArrayList<>();
			for (Object hook : hooks)
			{
				log.debug("Post startup {} ({})", hook.getClass()
				                                      .getSimpleName(), order);
				if (hook instanceof IGuicePostStartup startup)
				{
					for (Object future : startup.postLoad())
					{
						running.add(((io.vertx.core.Future<?>) future).toCompletionStage()
						                                               .toCompletableFuture());
					}
				}
				else
				{
					for (Object uni : ((com.guicedee.client.services.lifecycle.IGuicePostStartup) hook).postLoad())
					{
						running.add(((Uni<?>) uni).subscribeAsCompletionStage());
					}
				}
			}
			for (CompletableFuture<?> future : running)
			{
				try
				{
					future.join();
				}
				catch (RuntimeException e)
				{
					log.error("A post startup of sort order {} failed", order, e);
				}
			}
		});
	}

	/**
	 * Lets at most a number of handler calls run at once; the others wait in order.
	 */
	private static final class Limiter
	{
		private final Deque<Runnable> waiting = new ArrayDeque<>();
		private int free;

		private Limiter(int size)
		{
			free = Math.max(1, size);
		}

		synchronized void submit(Context context, Consumer<Runnable> task)
		{
			Runnable start = () -> context.runOnContext(v -> task.accept(this::release));
			if (free > 0)
			{
				free--;
				start.run();
			}
			else
			{
				waiting.add(start);
			}
		}

		private synchronized void release()
		{
			Runnable next = waiting.poll();
			if (next == null)
			{
				free++;
			}
			else
			{
				next.run();
			}
		}
	}
}
