/*
 * Builds a packing shed's server status list and pushes it to web clients. The servers are mapped
 * to DTOs, sorted by number and published to DataToWebClient for the ServerStatusListWebUpdates
 * group. Failures inside the try become a "Servers Listing Failed" toast instead.
 */
package za.co.seltavia.web.server.servers;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.java.Log;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.ServerDTO;

@QueueDefinition("ServerStatusListDataFetch")
@Log
public class ServerStatusListListener extends DefaultWebServerListener
{
	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;


	@Override
	@Transactional
	public Uni<Void> consume(UWEServerMessage message)
	{
		var farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}
		var packingShed = farm.getPackingShed(message.getPackshedId());

		// A missing farm or shed ends the call without any reply or toast.
		if (packingShed == null)
		{
			return Uni.createFrom().voidItem();
		}
		// This lookup sits outside the try, so its errors reach the caller instead of producing a
		// toast.
		List<Server> servers = packingShed.getServers();

		try
		{
			message.setSuccess(true);
			// The old data is dropped, and the socket id is copied from the message field into the
			// new map.
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message
					.getData()
					.put("listener-name", "ServerStatusListWebUpdates");
			var listDTOS = TypeMappings.INSTANCE.toServerListDTO(servers);
			// Sorts in place by server number, so the mapped list must be mutable; servers 3, 1,
			// 2, for example, are sent as 1, 2, 3.
			listDTOS.sort(Comparator.comparing(ServerDTO::getServerNumber));
			int totalRunningGrades = 0;
			for (ServerDTO listDTO : listDTOS)
			{
				totalRunningGrades += listDTO.getGraderActiveCount();
			}
			message.getData()
					.put("data", listDTOS);
			// Delivery goes to the ServerStatusListWebUpdates group, the same name set as
			// listener-name above.
			message.setSendToGroup(true);
			message.setGroupName("ServerStatusListWebUpdates");

			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		catch (Exception pse)
		{
			// Map.of builds an immutable toast payload, and String.valueOf turns a missing
			// exception message into "null".
			message.setData(Map.of("success", "false"
					, "header", "Servers Listing Failed"
					, "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}
}
