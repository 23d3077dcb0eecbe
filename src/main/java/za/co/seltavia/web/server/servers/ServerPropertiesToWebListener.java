package za.co.seltavia.web.server.servers;

import com.google.common.base.Strings;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Sends one server's properties back to the requesting web socket, or a failure toast instead.
 */
@QueueDefinition("ServerPropertiesToWeb")
public class ServerPropertiesToWebListener extends DefaultWebServerListener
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
		var farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}
		try
		{
			var packingShed = farm.getPackingShed(message.getPackshedId());

			String serverId = (String) message.getData().get("serverId");
			Server server = null;
			// "serverId" takes priority; the com port is used only when no id is given.
			if (serverId == null)
			{
				String comPortString = (String) message.getData().get("comPort");
				if(!Strings.isNullOrEmpty(comPortString))
				{
					// An unknown shed or a com port that is not a number throws here, inside the
					// try, so the error toast is sent.
					server = packingShed.getServer(Integer.parseInt(comPortString), true);
				}
			}
			else
			{
				// An unknown shed or a malformed UUID throws here, also inside the try.
				server = packingShed.getServer(UUID.fromString(serverId));
			}
			message.setSuccess(true);
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message
					.getData()
					.put("listener-name", "uwe-server-properties-service");
			// When no server was found, this throws inside the try and the error toast is sent
			// instead.
			var dto = TypeMappings.INSTANCE.toServerPropertiesDTO(server.getProperties());
			message.getData()
					.put("data", dto);

			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		catch (Exception pse)
		{
			// The exception message goes to the client as the toast body ("null" when it has none).
			message.setData(Map.of("success", "false"
					, "header", "Server Properties Fetch Failed"
					, "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}
}
