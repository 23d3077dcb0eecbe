/*
 * Builds a farm's list of pack instructions and broadcasts it to the
 * PackInstructionsListWebUpdates web-socket group. Deleted instructions are dropped and the rest
 * are sorted by name. Each list entry then gets the barcode batch summary recorded for the current
 * date. A missing farm id or farm ends the call with nothing sent, while a failure inside the try
 * becomes a toast.
 */
package za.co.seltavia.web.server.packinstructions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.seltavia.web.server.BarcodeMappings;
import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.web.dto.PackInstructionListDTO;

@QueueDefinition(value = "PackInstructionsListDataFetch")
public class PackInstructionsListListener extends DefaultWebServerListener
{

	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	@Override
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
	{
		if (message.getFarmId() == null)
		{
			return Uni.createFrom().voidItem();
		}
		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
		if (farm == null)
		{
			return Uni.createFrom().voidItem();
		}

		// The copy lets removeIf and sort work without touching the farm's collection. The sort
		// runs outside the try, so a null name throws out of consume with no toast.
		List<PackInstruction> packInstructions = new ArrayList<>(farm.getPackInstructions());
		packInstructions.removeIf(PackInstruction::isDeleted);
		packInstructions.sort(Comparator.comparing(PackInstruction::getName));

		try
		{
			message.setSuccess(true);
			message.setData(new HashMap<>());

			// For example, a request with sendToGroup false and socketId s1 keeps s1, while one
			// already marked for the group gets no socketId. Both are marked for the group below.
			if (!message.isSendToGroup())
			{
				message.getData()
						.put("socketId", message.getSocketId());
			}
			message.getData()
					.put("listener-name", UWEWebSocketGroups.PackInstructionsListWebUpdates.toString());

			List<PackInstructionListDTO> listDTOS = TypeMappings.INSTANCE.toPackInstructionList(packInstructions);
			for (PackInstructionListDTO listDTO : listDTOS)
			{
				// The instruction is found by file number through the farm, not by list position.
				// Its summaries are keyed by LocalDate.now(), so an instruction with no entry for
				// today gives the mapper null.
				listDTO.setSummary(BarcodeMappings.INSTANCE.toBarcodeBatchSummaryDTO(farm.getPackInstruction(listDTO.getFileNumber()
								.intValue())
						.getDailySummaries()
						.get(LocalDate.now())));
			}

			message.getData()
					.put("data", listDTOS);

			// The reply goes to the group named after the listener-name, so every subscribed
			// client gets the refreshed list.
			message.setSendToGroup(true);

			message.setGroupName(UWEWebSocketGroups.PackInstructionsListWebUpdates.toString());

			dataToWebClientPublisher.publish(writeValueAsString(message));
		} catch (Exception pse)
		{
			message.setData(Map.of("success", "false", "header", "Pack Instructions List Failed", "body", String.valueOf(pse.getMessage())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}
		return Uni.createFrom().voidItem();
	}

}
