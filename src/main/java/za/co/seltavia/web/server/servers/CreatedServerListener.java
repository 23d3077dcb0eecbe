/*
 * Turns a created-server event into a success toast and a list refresh. The server number from the
 * incoming data goes into a new toast payload, and the same serialized message is sent to the
 * toasts queue and to the ServersListDataFetch queue, which ServersListListener consumes.
 */
package za.co.seltavia.web.server.servers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.Map;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("CreatedServer")
public class CreatedServerListener extends DefaultWebServerListener
{

	@Inject
	@Named("ServersListDataFetch")
	private QueuePublisher serversListDataFetchPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	@Override
	@Transactional
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
	{
		var datas = message.getData();
		// Requires a serverNumber entry; toString accepts it whether it arrived as a number or as
		// text.
		var serverNumber = datas.get("serverNumber").toString();
		message.setSuccess(true);
		// The farm, shed and socket ids that the list refresh reads are message fields, so
		// replacing this map does not affect them.
		message.setData(new HashMap<>(Map.of("success", "true"
		, "header", "Created Server"
		, "body", "The new server " + serverNumber + " has been added to the packing shed")));
		toastsUpdatePublisher.publish(writeValueAsString(message));
		serversListDataFetchPublisher.publish(writeValueAsString(message));
		return Uni.createFrom().voidItem();
	}
}
