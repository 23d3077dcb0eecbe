package za.co.uweassist.server.services;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.utils.Pair;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * The common base of the event listeners: the services they work with, and the "GraderSystem"
 * system and its identity token.
 */
public abstract class DefaultListener<J extends DefaultListener<J>>
{
	@Inject
	protected IFarmService<?> farmService;
	@Inject
	protected IEnterpriseService<?> enterpriseService;
	@Inject
	protected IPackingSessionService<?> packingSessionService;
	@Inject
	protected Mutiny.SessionFactory sessionFactory;
	protected ISystems<?, ?> system;
	protected UUID identityToken;

	/**
	 * Method injection sets system and identityToken together from the one named pair, so both
	 * come from the same binding; both stay null until Guice has injected the listener.
	 */
	@Inject
	void setGraderSystem(@Named("GraderSystem") Pair<ISystems<?, ?>, UUID> graderSystem)
	{
		system = graderSystem.getKey();
		identityToken = graderSystem.getValue();
	}
}
