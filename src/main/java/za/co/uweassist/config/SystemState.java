package za.co.uweassist.config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide state behind IUWESystem's default methods.
 */
final class SystemState
{
	static volatile UUID systemFarmId;
	static volatile UUID systemPackingShedId;
	static volatile UUID systemPackingSessionId;
	static volatile boolean startingUp;
	static final Map<Integer, Integer[]> stationIndexRunningCounts = new ConcurrentHashMap<>();
	static final Map<Integer, Double[]> stationIndexRunningTotals = new ConcurrentHashMap<>();
	static final Map<Integer, Integer> stationRunningLockouts = new ConcurrentHashMap<>();

	private SystemState()
	{
	}
}
