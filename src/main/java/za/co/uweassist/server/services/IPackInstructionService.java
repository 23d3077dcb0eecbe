/*
 * Declares how a pack instruction is created and updated in a farm; both calls run in the given
 * reactive session and complete with the instruction as a Uni.
 */
package za.co.uweassist.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;

public interface IPackInstructionService<J extends IPackInstructionService<J>>
{
	/**
	 * Takes the farm and the instruction both by name and as objects, plus the system and identity
	 * token.
	 */
	Uni<PackInstruction> createPackInstruction(Mutiny.Session session, String farmName, Farm<?> farm, String packInstructionName, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Same parameters as creation; completes with the updated instruction.
	 */
	Uni<PackInstruction> updatePackInstruction(Mutiny.Session session, String farmName, Farm<?> farm, String packInstructionName, PackInstruction packInstruction, ISystems<?, ?> system, UUID... identityToken);
}
