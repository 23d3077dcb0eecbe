/*
 * Declares reading, updating and deleting a farm's packing staff, each in the given reactive
 * session with the system and identity token.
 */
package za.co.uweassist.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.staff.PackingStaff;

public interface IStaffService<J extends IStaffService<J>>
{
	/**
	 * Completes with every staff member of the farm.
	 */
	Uni<List<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Completes with the updated staff member.
	 */
	Uni<PackingStaff> updateStaff(Mutiny.Session session, Farm<?> farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Completes with no item once the staff member is deleted.
	 */
	Uni<Void> deleteStaff(Mutiny.Session session, Farm<?> farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);
}
