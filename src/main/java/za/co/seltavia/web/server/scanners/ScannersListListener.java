/*
 * Publishes a packing shed's scanners, sorted by com port, to the ScannersListWebUpdates group. It
 * follows the same steps as the scanner status list, with three differences: a different group,
 * success always set to true, and every exception turned into a failure toast on ToastsUpdate. The
 * method always returns a completed void Uni.
 */
package za.co.seltavia.web.server.scanners;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;

@QueueDefinition(value = "ScannersListDataFetch")
public class ScannersListListener extends DefaultWebServerListener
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
		try
		{
			// No null checks here: an unknown farm or shed throws inside the try, so the failure
			// toast is sent.
			Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
			PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

			// The copy is what gets sorted and sent, so the shed's own collection keeps its order.
			List<UWEGraderScannerDefinition> scanners = new ArrayList<>(packingShed.getScanners());

			message.setSuccess(true);
			// Replacing the map drops all request fields; the reply holds only socketId,
			// listener-name and data.
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message.getData()
					.put("listener-name", UWEWebSocketGroups.ScannersListWebUpdates.toString());

			// A null com port makes the comparator throw, and the catch below reports it as a
			// toast.
			scanners.sort(Comparator.comparing(UWEGraderScannerDefinition::getComPort));

			message.getData()
					.put("data", scanners);

			message.setSendToGroup(true);

			message.setGroupName(UWEWebSocketGroups.ScannersListWebUpdates.toString());

			dataToWebClientPublisher.publish(writeValueAsString(message));
		} catch (Exception pse)
		{
			// The message keeps its earlier success flag of true, so the failure is carried only
			// by the map's success entry of false.
			message.setData(Map.of("success", "false", "header", "Servers Listing Failed", "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}

}
