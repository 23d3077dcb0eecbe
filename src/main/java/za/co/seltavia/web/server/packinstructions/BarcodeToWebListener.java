/*
 * Answers a BarcodeCreateToWeb request with the data for creating barcodes. It resolves the named
 * pack instruction on the message's farm, wraps its DTO in a BarcodeCreateDTO and sends that to
 * the requesting socket on DataToWebClient. Any exception becomes a failure toast on ToastsUpdate,
 * and the method always returns a completed void Uni.
 */
package za.co.seltavia.web.server.packinstructions;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import za.co.seltavia.web.server.PackInstructionMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.BarcodeCreateDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;

@QueueDefinition(value = "BarcodeCreateToWeb")
public class BarcodeToWebListener extends DefaultWebServerListener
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
			var farm = farmService.getFarm(message.getFarmId(), system, identityToken);
			// Requires "packInstructionId" as a UUID string; a missing key or malformed value
			// throws here, inside the try, so the toast is sent.
			PackInstruction packInstruction = farm.getPackInstruction(UUID.fromString(message.getData()
					.get("packInstructionId")
					.toString()));

			message.setSuccess(true);
			// Replacing the map here drops packInstructionId and every other request field from
			// the reply.
			message.setData(new HashMap<>());
			message.getData()
					.put("socketId", message.getSocketId());
			message.getData()
					.put("listener-name", "barcode-create-service");

			BarcodeCreateDTO dto = new BarcodeCreateDTO();
			// Fixed at 2 with printing switched on; no request field changes these values.
			dto.setBarcodeCount(2);
			PackInstructionDTO instructionDTO = PackInstructionMappings.INSTANCE.toPackInstructionDTO(packInstruction);
			dto.setPackInstructionDataType(instructionDTO);
			dto.setPrintBarcodes(true);

			message.getData()
					.put("data", dto);

			dataToWebClientPublisher.publish(writeValueAsString(message));
		} catch (Exception pse)
		{
			// The failure is sent as an immutable map. A null exception message becomes the text
			// null, and success stays true if the error came after it was set.
			message.setData(Map.of("success", "false", "header", "Barcode Create Fetch Failed", "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}

}
