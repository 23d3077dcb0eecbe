/*
 * Reads and writes farms as JSON documents in the farm table through JsonRows. It keeps an
 * id-keyed map that the session-less getFarm reads. The reactive reads and updateFarm fill the map
 * after the database answers, and updateCache fills it with no write at all. So the synchronous
 * lookup finds only farms this singleton has already loaded or saved.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.server.services.IFarmService;

/**
 * Farms are stored whole, one row each; every farm read or written is kept in the cache that the
 * synchronous getFarm reads.
 */
@Singleton
public class FarmService implements IFarmService<FarmService>
{
	/**
	 * Filled from reactive callbacks and read synchronously. ConcurrentHashMap refuses null keys
	 * and values.
	 */
	private final Map<UUID, Farm<?>> cache = new ConcurrentHashMap<>();

	@Override
	public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
	{
		// Short-circuits with a null item, so no query runs for a missing id.
		if (farmId == null)
		{
			return Uni.createFrom()
			          .nullItem();
		}
		return JsonRows.one(session, "select data from farm where id = :id", Map.of("id", farmId), Farm.class)
		               .map(this::cached);
	}

	@Override
	public Farm<?> getFarm(UUID farmId, ISystems<?, ?> system, UUID identityToken)
	{
		// Reads the map only: a farm that is in the table but was never loaded returns null.
		return farmId == null ? null : cache.get(farmId);
	}

	@Override
	public Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session)
	{
		return JsonRows.list(session, "select data from farm order by name", Map.of(), Farm.class)
		               .map(farms -> {
			               farms.forEach(this::cached);
			               // The double cast only re-types the same list for the interface's
			               // wildcard type, after every farm has been cached.
			               return (List<Farm<?>>) (List<?>) farms;
		               });
	}

	@Override
	public Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
	{
		// An explicit farmId wins over the farm's own id, so the row and cache key can differ from
		// farm.getId().
		UUID id = farmId != null ? farmId : farm.getId();
		// Upsert: a new id inserts, and an existing id replaces the name and the whole data
		// document. String.valueOf turns a null name into the text null. Map.of throws on a null
		// id.
		return JsonRows.update(session, "insert into farm (id, name, data) values (:id, :name, :data) on conflict (id) do update set name = excluded.name, data = excluded.data",
		                       Map.of("id", id, "name", String.valueOf(farm.getName()), "data", JsonRows.write(farm)))
		               .map(rows -> {
			               // Runs only after the write succeeds, so a failed write leaves any
			               // earlier cached farm in place.
			               cache.put(id, farm);
			               return farm;
		               });
	}

	@Override
	public Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
	{
		// Changes only the cache, so the table keeps its old data until updateFarm is called.
		cache.put(farmId != null ? farmId : farm.getId(), farm);
		return Uni.createFrom()
		          .item(farm);
	}

	@Override
	public Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session)
	{
		return session.createNativeQuery("select id, name from farm order by name", Object[].class)
		              .getResultList()
		              .map(rows -> {
			              Map<UUID, String> names = new LinkedHashMap<>();
			              // LinkedHashMap keeps the order by name. The casts expect the id column
			              // as UUID and name as String.
			              rows.forEach(row -> names.put((UUID) row[0], (String) row[1]));
			              return names;
		              });
	}

	private Farm<?> cached(Farm<?> farm)
	{
		// Guards null rows from one, so a missing farm is returned as null and not cached.
		if (farm != null)
		{
			cache.put(farm.getId(), farm);
		}
		return farm;
	}
}
