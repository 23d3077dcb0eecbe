package za.co.uweassist.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.time.LocalDate;
import java.util.UUID;

/**
 * What every part of the server shares: the farm, packing shed and packing session flagged as the
 * system ones, the current season and JSON writing. The state is
 * process-wide; the ids are null until set.
 */
public interface IUWESystem
{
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
	 * The packing season runs from December to November and carries the year it ends in.
	 */
	default int getCurrentSeason()
	{
		LocalDate today = LocalDate.now();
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
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                    .writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException("Cannot write " + value + " as JSON", e);
		}
	}
}
