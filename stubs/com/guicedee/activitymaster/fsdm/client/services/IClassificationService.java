// Stand-in for the activity master's classification service: records classifications; one that exists already is no error.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IClassificationService<J extends IClassificationService<J>>
{
	Uni<Boolean> create(Mutiny.Session session, IClassificationName classification, ISystems<?, ?> system, IClassificationName parentClassification, UUID... identityToken);
}
