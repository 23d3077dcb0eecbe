package za.co.uweassist.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.time.LocalDate;
import java.util.UUID;

/**
 * What every part of the server shares: the farm, packing shed and packing session flagged as the
 * system ones, the current season and JSON writing. The state is process-wide; the ids are the ones
 * the stored data flags (see loadSystemIds) until set.
 */
public interface IUWESystem
{
	/**
	 * The defaults read and write static fields, so every implementation shares one set of ids.
	 */
	default UUID getSystemFarmId()
	{
		return SystemState.systemFarmId;
	}

	default void setSystemFarmId(UUID systemFarmId)
	{
		SystemState.systemFarmId = systemFarmId;
	}

	default UUID getSystemPackingShedId()
	{
		return SystemState.systemPackingShedId;
	}

	default void setSystemPackingShedId(UUID systemPackingShedId)
	{
		SystemState.systemPackingShedId = systemPackingShedId;
	}

	default UUID getSystemPackingSessionId()
	{
		return SystemState.systemPackingSessionId;
	}

	default void setSystemPackingSessionId(UUID systemPackingSessionId)
	{
		SystemState.systemPackingSessionId = systemPackingSessionId;
	}

	static UUID getSystemPackingSessionIdStatic()
	{
		return SystemState.systemPackingSessionId;
	}

	/**
	 * Takes, for each id not set yet, the one the stored data flags as system: a farm flagged system,
	 * its shed flagged system and the session whose metadata in that shed is flagged system. The
	 * database module runs it once the schema is ready, before the post-startups.
	 */
	static Uni<Void> loadSystemIds(Mutiny.Session session)
	{
		// Limit 1 takes only the first system farm with a system shed. The left join keeps that
		// row when no session is flagged, leaving the session id null.
		return session.createNativeQuery("""
				select f.id, cast(s ->> 'id' as uuid), m.packing_session_id
				from farm f cross join lateral jsonb_array_elements(cast(f.data as jsonb) -> 'packingSheds') s
				left join session_metadata m on m.packshed_id = cast(s ->> 'id' as uuid) and cast(m.data as jsonb) ->> 'system' = 'true'
				where cast(f.data as jsonb) ->> 'system' = 'true' and s ->> 'system' = 'true'
				limit 1""", Object[].class)
		              .getResultList()
		              .invoke(rows -> rows.forEach(row -> {
			              // Ids already set are kept, so values set before loading win over the
			              // stored flags.
			              SystemState.systemFarmId = SystemState.systemFarmId != null ? SystemState.systemFarmId : (UUID) row[0];
			              SystemState.systemPackingShedId = SystemState.systemPackingShedId != null ? SystemState.systemPackingShedId : (UUID) row[1];
			              SystemState.systemPackingSessionId = SystemState.systemPackingSessionId != null ? SystemState.systemPackingSessionId : (UUID) row[2];
		              }))
		              .replaceWithVoid();
	}

	/**
	 * The packing season runs from December to November and carries the year it ends in.
	 */
	default int getCurrentSeason()
	{
		LocalDate today = LocalDate.now();
		// Uses the default time zone. December of year Y counts as season Y + 1; January to
		// November count as the current year.
		return today.getMonthValue() == 12 ? today.getYear() + 1 : today.getYear();
	}

	/**
	 * The station running figures that the startup loads are not kept: nothing here reads them.
	 */
	default void resetStationRunningCounts()
	{
	}

	default void resetStationRunningTotals()
	{
	}

	default void resetStationRunningLockouts()
	{
	}

	default void setStationIndexRunningCounts(Integer stationNumber, Integer[] counts)
	{
	}

	default void setStationIndexRunningTotals(Integer stationNumber, Double[] totals)
	{
	}

	default void setStationRunningLockouts(Integer stationNumber, Integer lockouts)
	{
	}

	/**
	 * Writes JSON with the shared mapper; a failure is thrown unchecked.
	 */
	default String writeValueAsString(Object value)
	{
		try
		{
			// The message includes the value's toString.
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                    .writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException("Cannot write " + value + " as JSON", e);
		}
	}
}
