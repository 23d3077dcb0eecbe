// Stand-in for the activity master's classification service: records each classification of a system once.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationName;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ClassificationService implements IClassificationService<ClassificationService>
{
	@Override
	public Uni<Boolean> create(Mutiny.Session session, IClassificationName classification, ISystems<?, ?> system, IClassificationName parentClassification, UUID... identityToken)
	{
		return session.createNativeQuery("insert into classification (system_id, name, description, parent) values (:system, :name, :description, :parent) on conflict do nothing")
		              .setParameter("system", ((EnterpriseSystem) system).getId())
		              .setParameter("name", classification.name())
		              .setParameter("description", classification.classificationDescription())
		              .setParameter("parent", parentClassification == null ? null : parentClassification.name())
		              .executeUpdate()
		              .replaceWith(true);
	}
}
