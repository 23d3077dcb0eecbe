// Stand-in for the activity master: a system registered under an enterprise, with its identity token; created on first use.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EnterpriseSystem implements ISystems<EnterpriseSystem, Enterprise>
{
	private static final Map<String, EnterpriseSystem> KNOWN = new ConcurrentHashMap<>();

	private final UUID id;
	private final UUID token;

	private EnterpriseSystem(UUID id, UUID token)
	{
		this.id = id;
		this.token = token;
	}

	public UUID getId()
	{
		return id;
	}

	public UUID getToken()
	{
		return token;
	}

	public static Uni<EnterpriseSystem> find(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name)
	{
		UUID enterpriseId = ((Enterprise) enterprise).id();
		EnterpriseSystem known = KNOWN.get(enterpriseId + "/" + name);
		if (known != null)
		{
			return Uni.createFrom()
			          .item(known);
		}
		return session.createNativeQuery("insert into enterprise_system (enterprise_id, name, id, token) values (:enterprise, :name, :id, :token) on conflict do nothing")
		              .setParameter("enterprise", enterpriseId)
		              .setParameter("name", name)
		              .setParameter("id", UUID.randomUUID())
		              .setParameter("token", UUID.randomUUID())
		              .executeUpdate()
		              .chain(() -> session.createNativeQuery("select id, token from enterprise_system where enterprise_id = :enterprise and name = :name", Object[].class)
		                                  .setParameter("enterprise", enterpriseId)
		                                  .setParameter("name", name)
		                                  .getSingleResult())
		              .map(row -> {
			              EnterpriseSystem system = new EnterpriseSystem((UUID) row[0], (UUID) row[1]);
			              KNOWN.put(enterpriseId + "/" + name, system);
			              return system;
		              });
	}
}
