// Stand-in for the activity master's enterprise service: finds the enterprise by name and runs the system updates.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

public interface IEnterpriseService<J extends IEnterpriseService<J>>
{
	Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String enterpriseName);

	/**
	 * Runs each ISystemUpdate with @SortedUpdate of the scanned packages once, in sortOrder, on the
	 * caller's session; a forced update runs on every start.
	 */
	Uni<Boolean> loadUpdates(Mutiny.Session session, IEnterprise<?, ?> enterprise);
}
