package za.co.uweassist.server;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Map;
import java.util.UUID;

/**
 * Stored content (an image's bytes, a session report's JSON), one resource_item row each.
 */
public record ResourceItem(UUID id)
{
	/**
	 * The stored item, or a null item when there is no row with that id.
	 */
	public static Uni<ResourceItem> find(Mutiny.Session session, UUID id)
	{
		// Checks only that the row exists; the data is not loaded.
		return session.createNativeQuery("select id from resource_item where id = :id", UUID.class)
		              .setParameter("id", id)
		              .getResultList()
		              .map(ids -> ids.isEmpty() ? null : new ResourceItem(id));
	}

	/**
	 * Stores the data under the id, replacing what was there.
	 */
	public static Uni<ResourceItem> save(Mutiny.Session session, UUID id, String type, byte[] data)
	{
		// Upsert on id that replaces both the type and the data.
		return JsonRows.update(session, "insert into resource_item (id, type, data) values (:id, :type, :data) on conflict (id) do update set type = excluded.type, data = excluded.data",
		                       Map.of("id", id, "type", type, "data", data))
		               .replaceWith(new ResourceItem(id));
	}

	public Uni<byte[]> getData(Mutiny.Session session)
	{
		// Gives a null item when no row has this id.
		return session.createNativeQuery("select data from resource_item where id = :id", byte[].class)
		              .setParameter("id", id)
		              .getSingleResultOrNull();
	}
}
