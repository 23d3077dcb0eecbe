/*
 * Saves one packing shed by loading its farm's JSON row by id, putting the shed into that farm's
 * shed list and writing the whole farm back.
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
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.server.services.IPackingShedService;

/**
 * A packing shed is stored inside its farm's row.
 */
@Singleton
public class PackingShedService implements IPackingShedService<PackingShedService>
{
	@Override
	public Uni<PackingShed<?>> updatePackshed(Mutiny.Session session, UUID farmId, String packingShedName, PackingShed<?> shed, ISystems<?, ?> system, UUID... identityToken)
	{
		// The farm is read fresh from the table rather than taken from the caller; when there is
		// no row, the Uni fails with IllegalArgumentException and nothing is written.
		return JsonRows.one(session, "select data from farm where id = :id", Map.of("id", farmId), Farm.class)
		               .onItem()
		               .ifNull()
		               .failWith(() -> new IllegalArgumentException("No farm " + farmId + " for packing shed " + packingShedName))
		               .chain(farm -> {
			               List<PackingShed<?>> sheds = farm.getPackingSheds();
			               // A negative index means the farm's getPackingShed lookup did not find
			               // the shed, so it is appended; otherwise it replaces the entry at that
			               // position.
			               int at = sheds.indexOf(farm.getPackingShed(shed.getId()));
			               if (at < 0)
			               {
				               sheds.add(shed);
			               }
			               else
			               {
				               sheds.set(at, shed);
			               }
			               // The whole farm document, with all its other sheds, is replaced in
			               // this one statement.
			               return JsonRows.update(session, "update farm set data = :data where id = :id", Map.of("id", farmId, "data", JsonRows.write(farm)));
		               })
		               .replaceWith(shed);
	}
}
