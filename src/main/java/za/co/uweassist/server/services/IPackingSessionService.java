package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

import za.co.uweassist.client.session.PackingSession;

/**
 * Reads packing sessions by id through a session the caller supplies.
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
	/**
	 * The whole packing session, or a null item when it is unknown.
	 */
	Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId);
}
