/*
 * Loads the system farm and its system packing shed. It then writes that shed's server list, as a
 * JSON string, into the incoming message's data under "servers".
 */
package za.co.seltavia.web.server.servers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueueOptions;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import java.util.List;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.UWEServerMessage;

@Deprecated(forRemoval = true)
@QueueDefinition(value = "MessagingServerStarted", options = @QueueOptions(durable = true))
public class MessagingServerStartedListener extends DefaultWebServerListener
{
	@Inject
	@Named("StartAllServers")
	private QueuePublisher startAllServersPublisher;

	@Override
	public Uni<Void> consume(UWEServerMessage message)
	{
		// The message's farm and shed ids are not used here; the system farm id is used instead.
		var farm = farmService.getFarm(getSystemFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}
		var packingShed = farm.getSystemPackingShed();
		List<Server> serversList = packingShed.getServers();
		// The data map must be mutable for this put to succeed.
		message.getData()
				.put("servers", writeValueAsString(serversList));
		return Uni.createFrom().voidItem();
	}
}
