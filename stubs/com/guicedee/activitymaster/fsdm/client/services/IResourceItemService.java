// Stand-in for the activity master's resource-item service: records resource-item types; one that exists already is no error.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IResourceItemService<J extends IResourceItemService<J>>
{
	Uni<Boolean> createType(Mutiny.Session session, String typeName, String typeDescription, ISystems<?, ?> system, UUID... identityToken);

	Uni<Boolean> createType(Mutiny.Session session, IClassificationName type, ISystems<?, ?> system, UUID... identityToken);
}
