// Stand-in for the activity master's resource-item service: records each resource-item type of a system once.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationName;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ResourceItemService implements IResourceItemService<ResourceItemService>
{
	@Override
	public Uni<Boolean> createType(Mutiny.Session session, String typeName, String typeDescription, ISystems<?, ?> system, UUID... identityToken)
	{
		return session.createNativeQuery("insert into resource_item_type (system_id, name, description) values (:system, :name, :description) on conflict do nothing")
		              .setParameter("system", ((EnterpriseSystem) system).getId())
		              .setParameter("name", typeName)
		              .setParameter("description", typeDescription)
		              .executeUpdate()
		              .replaceWith(true);
	}

	@Override
	public Uni<Boolean> createType(Mutiny.Session session, IClassificationName type, ISystems<?, ?> system, UUID... identityToken)
	{
		return createType(session, type.name(), type.classificationDescription(), system, identityToken);
	}
}
