/*
 * Answers a BarcodeSetupDataFetch request. It looks up the farm and packing shed named in the
 * message, maps that shed's barcode setup to a DTO and sends it to the requesting socket on
 * DataToWebClient. Any exception becomes a failure toast on ToastsUpdate, and the same message
 * object is reused for either reply.
 */
package za.co.seltavia.web.server.packinstructions;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.BarcodeSetupDTO;

@QueueDefinition(value = "BarcodeSetupDataFetch")
public class BarcodeSetupToWebListener extends DefaultWebServerListener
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
			// These lookups sit inside the try, so an unknown farm produces the toast.
			Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
			PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

			message.setSuccess(true);
			// The incoming data is discarded; the reply holds only socketId, listener-name and
			// data.
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message.getData()
					.put("listener-name", "barcode-setup-service");

			BarcodeSetupDTO dto = TypeMappings.INSTANCE.toBarcodeDTO(packingShed.getBarcodeSetup());
			message.getData()
					.put("data", dto);

			dataToWebClientPublisher.publish(writeValueAsString(message));
		} catch (Exception pse)
		{
			// String.valueOf turns a null exception message into the text null, which Map.of
			// accepts where it would reject a null value. If the failure comes after
			// setSuccess(true), the flag stays true, so the failure shows only in the map's
			// success entry.
			message.setData(Map.of("success", "false", "header", "Barcode Create Fetch Failed", "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}

}
