/*
 * Loads a whole packing session by id from the packing_session table. It keeps each session it
 * finds in a map on this singleton, so later calls for that id return the same object without a
 * query.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.server.services.IPackingSessionService;

/**
 * Packing sessions are stored whole, one row each, and kept in a cache once loaded.
 */
@Singleton
@Log4j2
public class PackingSessionService implements IPackingSessionService<PackingSessionService>
{
	/**
	 * A concurrent map, as the one instance may be called from several threads; entries are only
	 * ever added.
	 */
	private final Map<UUID, PackingSession<?>> cache = new ConcurrentHashMap<>();

	@Override
	public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId)
	{
		// A null id yields a null item before the map is touched, since ConcurrentHashMap rejects
		// null keys.
		if (packingSessionId == null)
		{
			return Uni.createFrom()
			          .nullItem();
		}
		PackingSession<?> cached = cache.get(packingSessionId);
		if (cached != null)
		{
			return Uni.createFrom()
			          .item(cached);
		}
		return JsonRows.one(session, "select data from packing_session where id = :id", Map.of("id", packingSessionId), PackingSession.class)
		               .map(loaded -> {
			               // Misses are not cached, so an id with no row is queried again on every
			               // call.
			               if (loaded != null)
			               {
				               cache.put(packingSessionId, loaded);
				               log.debug("Loaded session {} into cache", packingSessionId);
			               }
			               return loaded;
		               });
	}
}
