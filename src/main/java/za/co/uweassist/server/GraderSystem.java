/*
 * Supplies the pair through Guice's Provider.get. It runs the enterprise, system and token lookups
 * in one transaction and blocks until they finish, so callers get plain values without a reactive
 * lookup.
 */
package za.co.uweassist.server;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.utils.Pair;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

import za.co.uweassist.config.BootConfigServer;

/**
 * The "GraderSystem" system of the application's enterprise and its identity token, looked up once
 * when the injector starts, for the listeners that use them without a reactive lookup.
 */
class GraderSystem implements Provider<Pair<ISystems<?, ?>, UUID>>
{
	@Inject
	private Mutiny.SessionFactory sessionFactory;
	@Inject
	private IEnterpriseService<?> enterpriseService;

	@Override
	public Pair<ISystems<?, ?>, UUID> get()
	{
		// Each step needs the result of the one before: the enterprise by application name, then
		// its GraderSystem system, then that system's token. await().indefinitely() blocks with no
		// timeout, and a failure at any step comes out of get as an exception.
		return sessionFactory.withTransaction(session -> enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
		                                                                  .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                                                                                             .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                                                                                                                                    .map(token -> new Pair<ISystems<?, ?>, UUID>(system, token)))))
		                     .await()
		                     .indefinitely();
	}
}
