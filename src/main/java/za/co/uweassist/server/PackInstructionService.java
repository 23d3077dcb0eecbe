/*
 * Keeps each pack instruction in two places: a pack_instruction row of its own and the list inside
 * its farm's JSON row. Create and update both go through store, which changes the farm's list in
 * memory, upserts the instruction's row, and only then rewrites the whole farm row through
 * MaterialsService.storeFarm on the same session.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.server.services.IPackInstructionService;

/**
 * A pack instruction is stored in its own row and in its farm's row.
 */
@Singleton
public class PackInstructionService implements IPackInstructionService<PackInstructionService>
{
	@Override
	public Uni<PackInstruction> createPackInstruction(Mutiny.Session session, String farmName, Farm<?> farm, String packInstructionName, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken)
	{
		// A new instruction gets a random id here, because store finds it in the farm and keys its
		// row by that id.
		if (packInstruction.getId() == null)
		{
			packInstruction.setId(UUID.randomUUID());
		}
		return store(session, farm, packInstruction);
	}

	@Override
	public Uni<PackInstruction> updatePackInstruction(Mutiny.Session session, String farmName, Farm<?> farm, String packInstructionName, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken)
	{
		return store(session, farm, packInstruction);
	}

	private static Uni<PackInstruction> store(Mutiny.Session session, Farm<?> farm, PackInstruction packInstruction)
	{
		List<PackInstruction> instructions = farm.getPackInstructions();
		// A negative index means the farm's lookup found nothing in the list, so the instruction
		// is appended; otherwise it replaces the entry at the same position.
		int at = instructions.indexOf(farm.getPackInstruction(packInstruction.getId()));
		if (at < 0)
		{
			instructions.add(packInstruction);
		}
		else
		{
			instructions.set(at, packInstruction);
		}
		// The upsert keyed on id serves both create and update, and on conflict it overwrites
		// farm_id too, so the row follows the farm passed in.
		return JsonRows.update(session, "insert into pack_instruction (id, farm_id, data) values (:id, :farm, :data) on conflict (id) do update set farm_id = excluded.farm_id, data = excluded.data",
		                       Map.of("id", packInstruction.getId(), "farm", farm.getId(), "data", JsonRows.write(packInstruction)))
		               .chain(() -> MaterialsService.storeFarm(session, farm))
		               .replaceWith(packInstruction);
	}
}
