/*
 * Serves a packing shed's servers list, both on request and after CreatedServerListener publishes
 * to this queue. The servers are mapped to DTOs, sorted by number and published to DataToWebClient
 * for the ServersListWebUpdates group. Any failure after the farm lookup becomes a "Servers
 * Listing Failed" toast, because here the shed lookup is also inside the try.
 */
package za.co.seltavia.web.server.servers;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.web.dto.ServerDTO;

@QueueDefinition("ServersListDataFetch")
public class ServersListListener extends DefaultWebServerListener
{
	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	@Override
	public Uni<Void> consume(UWEServerMessage message)
	{
		// Only a missing farm ends silently.
		var farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}
		try
		{
			var packingShed = farm.getPackingShed(message.getPackshedId());
			// An unknown packing shed gives null here and throws inside the try, so the failure
			// toast is sent.
			List<Server> servers = packingShed.getServers();

			message.setSuccess(true);
			// The old data is dropped, and the socket id is copied from the message field into the
			// new map.
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message
					.getData()
					.put("listener-name", UWEWebSocketGroups.ServersListWebUpdates.toString());
			var listDTOS = TypeMappings.INSTANCE.toServerListDTO(servers);
			// Sorts ascending by server number, in place, so the mapped list must be mutable.
			listDTOS.sort(Comparator.comparing(ServerDTO::getServerNumber));
			message.getData()
					.put("data", listDTOS);
			// The group name and listener-name both come from the same enum constant, so they
			// always match.
			message.setSendToGroup(true);
			message.setGroupName(UWEWebSocketGroups.ServersListWebUpdates.toString());

			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		catch (Exception pse)
		{
			// The failure toast carries the exception message as its body, or "null" when the
			// exception has none.
			message.setData(Map.of("success", "false"
					, "header", "Servers Listing Failed"
					, "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}
}
