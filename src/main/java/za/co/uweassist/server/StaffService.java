/*
 * Reads, upserts and deletes a farm's packing staff in the staff table, one JSON row per staff
 * member keyed by farm id and staff id.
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
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.server.services.IStaffService;

/**
 * The packing staff of each farm, one row per staff member.
 */
@Singleton
public class StaffService implements IStaffService<StaffService>
{
	@Override
	public Uni<List<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
	{
		// Ordering by staff_id gives callers the same order on each read.
		return JsonRows.list(session, "select data from staff where farm_id = :farm order by staff_id", Map.of("farm", farm.getId()), PackingStaff.class);
	}

	@Override
	public Uni<PackingStaff> updateStaff(Mutiny.Session session, Farm<?> farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		// Because the conflict target is (farm_id, staff_id), saving the same staff id again
		// replaces the JSON. A staff member whose staffId changes gets a new row, and the old row
		// remains.
		return JsonRows.update(session, "insert into staff (farm_id, staff_id, data) values (:farm, :staff, :data) on conflict (farm_id, staff_id) do update set data = excluded.data",
		                       Map.of("farm", farm.getId(), "staff", staff.getStaffId(), "data", JsonRows.write(staff)))
		               .replaceWith(staff);
	}

	@Override
	public Uni<Void> deleteStaff(Mutiny.Session session, Farm<?> farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		// Deleting a staff id that has no row still succeeds; the affected-row count is discarded.
		return JsonRows.update(session, "delete from staff where farm_id = :farm and staff_id = :staff", Map.of("farm", farm.getId(), "staff", staff.getStaffId()))
		               .replaceWithVoid();
	}
}
