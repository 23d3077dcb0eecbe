package za.co.uweassist.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

import za.co.uweassist.client.packshed.PackingShed;

/**
 * Writes packing sheds back into their farm; the farm is given by id, the shed by name and as an
 * object.
 */
public interface IPackingShedService<J extends IPackingShedService<J>>
{
	/**
	 * Stores the packing shed in its farm, replacing the one with its id.
	 */
	Uni<PackingShed<?>> updatePackshed(Mutiny.Session session, UUID farmId, String packingShedName, PackingShed<?> shed, ISystems<?, ?> system, UUID... identityToken);
}
