/*
 * Handles a CreatePackingGroup message in two steps. First, consume turns the message's
 * packingGroup JSON into a PackInstructionGroup linked to the farm's own pack instructions and
 * writes it back into the message data. Then afterPerform announces the change on the FarmUpdate
 * queue. The two methods share the serverMessage field, so afterPerform depends on consume having
 * run first for the same message.
 */
package za.co.seltavia.web.server.packinggroups;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.PackingGroupDTO;

@QueueDefinition(value = "CreatePackingGroup")
public class CreatePackInstructionGroupListener extends DefaultWebServerListener
{
	@Inject
	@Named("FarmUpdate")
	private QueuePublisher farmUpdatePublisher;
	@Inject
	@Named("SessionUpdate")
	private QueuePublisher sessionUpdatePublisher;
	/**
	 * Set by consume and read by afterPerform; it holds whichever message consume stored last, and
	 * is null before any call.
	 */
	private UWEServerMessage serverMessage;

	@Override
	@Transactional
	public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
	{
		serverMessage = message;

		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);

		// The entry is turned into text with toString and parsed by the shared default mapper. A
		// missing packingGroup entry throws NullPointerException and bad JSON throws
		// JsonProcessingException; nothing here catches either, so both leave consume.
		PackingGroupDTO packingGroupDTO = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
				.readValue(message.getData().get("packingGroup")
						.toString(), PackingGroupDTO.class);
		PackInstructionGroup packInstructionGroup = TypeMappings.INSTANCE.toPackingGroup(packingGroupDTO);

		//Fix sub-items
		if (packingGroupDTO.getInstruction1() != null)
		{
			var id = packingGroupDTO.getInstruction1()
					.getId();
			// Only the nested id is used: the slot is filled with the farm's own instruction of
			// that id. A null DTO slot leaves what the mapper produced.
			packInstructionGroup.setInstruction1(farm.getPackInstruction(id));
		}
		if (packingGroupDTO.getInstruction2() != null)
		{
			var id = packingGroupDTO.getInstruction2()
					.getId();
			packInstructionGroup.setInstruction2(farm.getPackInstruction(id));
		}
		if (packingGroupDTO.getInstruction3() != null)
		{
			var id = packingGroupDTO.getInstruction3()
					.getId();
			packInstructionGroup.setInstruction3(farm.getPackInstruction(id));
		}
		if (packingGroupDTO.getInstruction4() != null)
		{
			var id = packingGroupDTO.getInstruction4()
					.getId();
			packInstructionGroup.setInstruction4(farm.getPackInstruction(id));
		}
		if (packingGroupDTO.getInstruction5() != null)
		{
			var id = packingGroupDTO.getInstruction5()
					.getId();
			packInstructionGroup.setInstruction5(farm.getPackInstruction(id));
		}

		//Groups without a description are not written back
		if (Strings.isNullOrEmpty(packInstructionGroup.getDescription()))
		{
			return Uni.createFrom().voidItem();
		}

		// The rewritten entry is a JSON string in the same message object that afterPerform later
		// wraps.
		message.getData()
				.put("packingGroup", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
						.writeValueAsString(packInstructionGroup));
		return Uni.createFrom().voidItem();
	}

	@Override
	public void afterPerform()
	{
		super.afterPerform();
		// The update is built whether or not consume wrote the group back, because the description
		// check there only skips the write.
		FarmIdentifiableAction fia = new FarmIdentifiableAction(serverMessage);
		fia.setFarmAction(FarmAction.AddPackingGroup);
		farmUpdatePublisher.publish(writeValueAsString(fia));
	}
}
