package za.co.uweassist.constants.actions;

/**
 * Copies the routing and context fields of a request onto a child message.
 */
public final class UweServerMessagePropagation
{
	private UweServerMessagePropagation()
	{
	}

	/**
	 * Fills farm, packing shed and session ids, socket, group and local-storage key where the target
	 * has none. The data map is not shared or copied: callers fill the child's own map.
	 */
	public static void populate(UWEServerMessage source, UWEServerMessage target, PropagationPolicy policy)
	{
		// A null source or target, or any policy other than SET_IF_ABSENT, leaves the target as it
		// is. Values the target already holds are never overwritten.
		if (source == null || target == null || policy != PropagationPolicy.SET_IF_ABSENT)
		{
			return;
		}
		if (target.getFarmId() == null)
		{
			target.setFarmId(source.getFarmId());
		}
		if (target.getPackshedId() == null)
		{
			target.setPackshedId(source.getPackshedId());
		}
		if (target.getPackingSessionId() == null)
		{
			target.setPackingSessionId(source.getPackingSessionId());
		}
		if (target.getSocketId() == null)
		{
			target.setSocketId(source.getSocketId());
		}
		if (target.getGroupName() == null)
		{
			target.setGroupName(source.getGroupName());
		}
		// Here false counts as absent. A true on the source always carries over, and a target that
		// is already true stays true.
		if (!target.isSendToGroup())
		{
			target.setSendToGroup(source.isSendToGroup());
		}
		if (target.getLocalStorageKey() == null)
		{
			target.setLocalStorageKey(source.getLocalStorageKey());
		}
	}
}
