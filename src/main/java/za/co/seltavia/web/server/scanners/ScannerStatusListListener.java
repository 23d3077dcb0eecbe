/*
 * Publishes a packing shed's scanners, sorted by com port, to the ScannerStatusListWebUpdates
 * group. A request without a farm id falls back to the system farm and packing shed. An unknown
 * farm or shed ends the call with nothing sent. There is no try block, so exceptions leave consume
 * and no toast is published.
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

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;

@QueueDefinition(value = "ScannerStatusListDataFetch")
public class ScannerStatusListListener extends DefaultWebServerListener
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
		if (message.getFarmId() == null)
		{
			// Both ids are replaced together, so a packshed id sent without a farm id is ignored.
			message.setFarmId(getSystemFarmId());
			message.setPackshedId(getSystemPackingShedId());
		}
		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}

		PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
		if (packingShed != null)
		{

			List<UWEGraderScannerDefinition> scanners = new ArrayList<>(packingShed.getScanners());
			// Success is set only for a non-empty list. An empty list is still published, with
			// success left as the request had it.
			if (scanners != null && !scanners.isEmpty())
			{
				message.setSuccess(true);
			}
			message.setData(new HashMap<>());
			// socketId is added even though the reply goes to the whole group.
			message.getData()
					.put("socketId", message.getSocketId());
			message.getData()
					.put("listener-name", UWEWebSocketGroups.ScannerStatusListWebUpdates.toString());

			assert scanners != null;
			// Comparator.comparing on getComPort throws if any scanner's com port is null.
			scanners.sort(Comparator.comparing(UWEGraderScannerDefinition::getComPort));

			message.getData()
					.put("data", scanners);

			// Broadcast as a group update to this list's group.
			message.setSendToGroup(true);
			message.setGroupName(UWEWebSocketGroups.ScannerStatusListWebUpdates.toString());

			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}

}
