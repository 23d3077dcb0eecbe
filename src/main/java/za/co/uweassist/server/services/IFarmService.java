package za.co.uweassist.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.farms.Farm;

/**
 * Stores and reads whole farm aggregates, and keeps the farms loaded in a cache.
 */
public interface IFarmService<J extends IFarmService<J>>
{
	/**
	 * The stored farm, or a null item when there is none; the cache is refreshed with it.
	 */
	Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The cached farm, or null.
	 */
	Farm<?> getFarm(UUID farmId, ISystems<?, ?> system, UUID identityToken);

	/**
	 * Reads every stored farm through the caller's session, not the cache alone.
	 */
	Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session);

	/**
	 * identityToken is varargs, so callers may pass none, one or several tokens.
	 */
	Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

	Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Maps each farm id to its name, for callers that need only the names.
	 */
	Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session);
}
