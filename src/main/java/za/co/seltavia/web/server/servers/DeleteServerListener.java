/*
 * Retires a server in a packing shed. The farm and shed come from the message ids and the server
 * from its number in the data. Its connection resource item and each grader's database entry are
 * expired, and then a DeleteServerAction carrying the server as JSON is published to the
 * FarmUpdate queue.
 */
package za.co.seltavia.web.server.servers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.extern.java.Log;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("DeleteServer")
@Log
public class DeleteServerListener extends DefaultWebServerListener
{
	@Inject
	@Named("FarmUpdate")
	private QueuePublisher farmUpdatePublisher;

	@Override
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
	{
		var farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}
		var packingShed = farm.getPackingShed(message.getPackshedId());

		// The serverNumber value must already be an Integer; a string or long value fails this
		// cast.
		Server server = packingShed.getServer((int) message.getData().get("serverNumber"));
		if (server == null)
		{
			// A missing server is only logged; the expire calls below then fail inside the catch,
			// and the null server is still serialized and published.
			log.warning("Cannot find serve - " + message.getData().get("serverNumber"));
		}

		// Any failure while expiring is swallowed, so the delete action is still published.
		try
		{
			server.getConnection().getResourceItem().expire();
			for (Grader grader : server.getGraders())
			{
				grader.getDb().expire();
			}
		}
		catch (Throwable e)
		{
		}

		var fia = new FarmIdentifiableAction<>(message);
		fia.setFarmAction(FarmAction.DeleteServerAction);
		// The server is serialized with the injector's default ObjectMapper and nested as a string
		// property inside the action JSON.
		fia.addProperty("server", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(server));
		farmUpdatePublisher.publish(writeValueAsString(fia));
		return Uni.createFrom().voidItem();
	}
}
