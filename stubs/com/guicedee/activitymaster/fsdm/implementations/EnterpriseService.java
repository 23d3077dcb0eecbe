// Stand-in for the activity master's enterprise service: enterprises by name, and the system-update runner.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;

@Singleton
public class EnterpriseService implements IEnterpriseService<EnterpriseService>
{
	private static final Logger log = LogManager.getLogger(EnterpriseService.class);

	@Override
	public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String enterpriseName)
	{
		return session.createNativeQuery("insert into enterprise (name, id) values (:name, :id) on conflict do nothing")
		              .setParameter("name", enterpriseName)
		              .setParameter("id", UUID.randomUUID())
		              .executeUpdate()
		              .chain(() -> session.createNativeQuery("select id from enterprise where name = :name", UUID.class)
		                                  .setParameter("name", enterpriseName)
		                                  .getSingleResult())
		              .map(id -> new Enterprise(id, enterpriseName));
	}

	@Override
	public Uni<Boolean> loadUpdates(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		Uni<Boolean> chain = Uni.createFrom()
		                        .item(true);
		for (Class<?> type : updates())
		{
			chain = chain.chain(() -> runOnce(session, enterprise, type));
		}
		return chain;
	}

	private Uni<Boolean> runOnce(Mutiny.Session session, IEnterprise<?, ?> enterprise, Class<?> type)
	{
		boolean force = type.getAnnotation(SortedUpdate.class)
		                    .force();
		return session.createNativeQuery("select count(*) from system_update where name = :name", Long.class)
		              .setParameter("name", type.getName())
		              .getSingleResult()
		              .chain(applied -> {
			              if (applied > 0 && !force)
			              {
				              log.debug("System update {} has run already", type.getSimpleName());
				              return Uni.createFrom()
				                        .item(true);
			              }
			              log.info("Running system update {}", type.getSimpleName());
			              return ((ISystemUpdate) IGuiceContext.get(type)).update(session, enterprise)
			                                                              .call(() -> session.createNativeQuery("insert into system_update (name, applied) values (:name, clock_timestamp()) on conflict (name) do update set applied = clock_timestamp()")
			                                                                                 .setParameter("name", type.getName())
			                                                                                 .executeUpdate());
		              });
	}

	private static List<Class<?>> updates()
	{
		List<String> packages = new ArrayList<>();
		ServiceLoader.load(IGuiceScanModuleInclusions.class)
		             .forEach(inclusion -> packages.addAll(inclusion.includeModules()));
		try (ScanResult scan = new ClassGraph().enableClassInfo()
		                                       .enableAnnotationInfo()
		                                       .acceptPackages(packages.toArray(String[]::new))
		                                       .scan())
		{
			List<Class<?>> updates = new ArrayList<>(scan.getClassesImplementing(ISystemUpdate.class)
			                                             .filter(info -> info.hasAnnotation(SortedUpdate.class))
			                                             .loadClasses());
			updates.sort(Comparator.comparingInt(type -> type.getAnnotation(SortedUpdate.class)
			                                                 .sortOrder()));
			return updates;
		}
	}
}
