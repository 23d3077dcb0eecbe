/*
 * Supplies the single Mutiny.SessionFactory. The provider builds the JDBC URL and credentials from
 * settings, then builds the factory on the injected Vertx. Next it runs the schema statements in
 * one transaction and loads system ids in a session. It blocks on each step in that order before
 * it returns the factory.
 */
package za.co.uweassist.server;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.vertx.core.Vertx;

import lombok.extern.log4j.Log4j2;

import org.hibernate.cfg.Configuration;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;
import org.hibernate.reactive.vertx.VertxInstance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import za.co.uweassist.config.IUWESystem;

/**
 * Binds the Hibernate Reactive session factory over PostgreSQL, running on the program's Vertx,
 * creates the schema (db/schema.sql) when it is absent and reads the system ids the stored data
 * flags (IUWESystem.loadSystemIds). Connection settings come from system properties or environment
 * variables DB_HOST, DB_PORT, DB_NAME, DB_USER and DB_PASSWORD, defaulting to a local server with
 * the database, role and password "webserver".
 */
@Log4j2
public class PersistenceModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		// Because it is an eager singleton, the schema and the system ids are handled while the
		// injector is created, so a database failure stops start-up and does not wait for the
		// first request.
		bind(Mutiny.SessionFactory.class).toProvider(SessionFactoryProvider.class)
		                                 .asEagerSingleton();
	}

	static String setting(String name, String fallback)
	{
		// A system property wins over an environment variable of the same name, and a blank value
		// counts as absent. For example, DB_PORT set to spaces in the environment with no property
		// gives "5432".
		String value = System.getProperty(name, System.getenv(name));
		return value == null || value.isBlank() ? fallback : value;
	}

	@Singleton
	static class SessionFactoryProvider implements com.google.inject.Provider<Mutiny.SessionFactory>
	{
		@com.google.inject.Inject
		private Vertx vertx;

		@Override
		public Mutiny.SessionFactory get()
		{
			String url = "jdbc:postgresql://" + setting("DB_HOST", "localhost") + ":" + setting("DB_PORT", "5432") + "/" + setting("DB_NAME", "webserver");
			Configuration configuration = new Configuration();
			configuration.setProperty("jakarta.persistence.jdbc.url", url);
			configuration.setProperty("jakarta.persistence.jdbc.user", setting("DB_USER", "webserver"));
			configuration.setProperty("jakarta.persistence.jdbc.password", setting("DB_PASSWORD", "webserver"));
			configuration.setProperty("hibernate.connection.pool_size", "10");
			// Registering the injected Vertx as the VertxInstance service makes Hibernate Reactive
			// run on the program's Vertx instead of creating its own.
			var registry = new ReactiveServiceRegistryBuilder().applySettings(configuration.getProperties())
			                                                   .addService(VertxInstance.class, () -> vertx)
			                                                   .build();
			Mutiny.SessionFactory factory = configuration.buildSessionFactory(registry)
			                                             .unwrap(Mutiny.SessionFactory.class);
			List<String> statements = schema();
			// The statements run one after another in file order inside one transaction, so any
			// failure rolls back all of them and await rethrows it. They run on every start, so
			// each must be safe to repeat.
			factory.withTransaction(session -> io.smallrye.mutiny.Multi.createFrom()
			                                                          .iterable(statements)
			                                                          .onItem()
			                                                          .transformToUniAndConcatenate(sql -> session.createNativeQuery(sql)
			                                                                                                      .executeUpdate())
			                                                          .collect()
			                                                          .asList())
			       .await()
			       .indefinitely();
			// This runs after the schema step so that the tables it reads exist.
			factory.withSession(IUWESystem::loadSystemIds)
			       .await()
			       .indefinitely();
			log.info("Database {} ready", url);
			return factory;
		}

		private static List<String> schema()
		{
			try (InputStream in = PersistenceModule.class.getResourceAsStream("/db/schema.sql"))
			{
				// Whole-line -- comments are removed before the text is split on every ';', so a
				// statement must not contain a ';' of its own. Empty pieces, such as the text
				// after the last ';', are dropped.
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
				return Arrays.stream(text.split(";"))
				             .map(String::trim)
				             .filter(sql -> !sql.isEmpty())
				             .toList();
			}
			catch (IOException e)
			{
				throw new IllegalStateException("db/schema.sql cannot be read", e);
			}
		}
	}
}
