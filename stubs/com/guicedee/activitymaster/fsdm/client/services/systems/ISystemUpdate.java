// Stand-in for the activity master: a data update run once by IEnterpriseService.loadUpdates.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

public interface ISystemUpdate
{
	Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise);
}
