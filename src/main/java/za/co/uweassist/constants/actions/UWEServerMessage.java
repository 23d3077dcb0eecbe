package za.co.uweassist.constants.actions;

import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The envelope of every web-client and event-bus exchange: what the request is about (farm, packing
 * shed, packing session), its payload (data), and where a reply goes (one socket, or a group).
 */
@Getter
@Setter
public class UWEServerMessage
{
	private UUID farmId;
	private UUID packshedId;
	private UUID packingSessionId;
	/**
	 * Mutable and never null on a new message; setData keeps the map it is given.
	 */
	private Map<String, Object> data = new HashMap<>();
	private boolean success;
	private String socketId;
	/**
	 * Each message carries both a socketId and a group name, so a reply can go to one socket or to
	 * a group.
	 */
	private boolean sendToGroup;
	private String groupName;
	private String localStorageKey;
}
