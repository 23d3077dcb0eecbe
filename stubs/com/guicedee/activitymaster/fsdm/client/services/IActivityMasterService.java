// Stand-in for the activity master: resolves a system registered under an enterprise, and its identity token.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.implementations.EnterpriseSystem;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IActivityMasterService
{
	static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return EnterpriseSystem.find(session, enterprise, systemName)
		                       .map(system -> system);
	}

	static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return EnterpriseSystem.find(session, enterprise, systemName)
		                       .map(EnterpriseSystem::getToken);
	}
}
