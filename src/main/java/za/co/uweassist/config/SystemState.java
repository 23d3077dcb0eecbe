package za.co.uweassist.config;

import java.util.UUID;

/**
 * The process-wide state behind IUWESystem's default methods.
 */
final class SystemState
{
	/**
	 * Volatile makes each write visible to other threads. Updates across the three fields are not
	 * atomic together.
	 */
	static volatile UUID systemFarmId;
	static volatile UUID systemPackingShedId;
	static volatile UUID systemPackingSessionId;

	private SystemState()
	{
	}
}
