/*
 * Applies a com port status change to the matching scanner in a packing shed. The status name is
 * parsed and the connection map is converted into a ComPortConnection. The first scanner with an
 * equal com port gets its status fields set. That scanner is then published as JSON inside an
 * AddScannerAction to the FarmUpdate queue.
 */
package za.co.seltavia.web.server.servers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.LinkedHashMap;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("ScannerComPortStatusUpdate")
public class ScannerComPortStatusUpdateListener extends DefaultWebServerListener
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
		String newStatusString = message.getData().get("newStatus").toString();

		// newStatus must match a ComPortStatus constant name exactly, or valueOf throws
		// IllegalArgumentException and nothing is published.
		ComPortStatus newStatus = ComPortStatus.valueOf(newStatusString);
		// Expects the connection as the LinkedHashMap that Jackson builds for an untyped JSON
		// object; it is converted so that its com port can be compared below.
		LinkedHashMap<String, Object> connMap = (LinkedHashMap<String, Object>) message.getData().get("connection");
		ComPortConnection<?> connection = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(connMap, ComPortConnection.class);

		UWEGraderScannerDefinition scanner = null;
		// Linear search in which the first scanner whose com port equals the connection's wins.
		for (UWEGraderScannerDefinition s : packingShed.getScanners())
		{
			if(s.getComPort().equals(connection.getComPort()))
			{
				scanner= s;
				break;
			}
		}

		// No matching scanner ends the call without any farm update.
		if (scanner == null)
		{
			System.out.println("Server not found for com port");
			return Uni.createFrom().voidItem();
		}

		// Both status fields are set: comPortStatus from the parsed enum and status from the raw
		// incoming string.
		scanner.setComPortStatus(newStatus.toString());

		//add it to the main object
		var fia = new FarmIdentifiableAction<>(message);
		// The updated scanner is sent as an AddScannerAction, nested as a JSON string property.
		fia.setFarmAction(FarmAction.AddScannerAction);
		scanner.setStatus(newStatusString);
		fia.addProperty("scanner", writeValueAsString(scanner));

		farmUpdatePublisher.publish(writeValueAsString(fia));
		return Uni.createFrom().voidItem();
	}
}
