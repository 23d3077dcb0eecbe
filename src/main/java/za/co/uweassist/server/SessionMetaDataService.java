/*
 * Stores each packing session's metadata as a JSON row keyed by the session id and tagged with its
 * packing shed id. It lists a shed's rows, and getCurrentSessionMetaData picks one of them.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * One metadata row per packing session, keyed by its packing shed.
 */
@Singleton
public class SessionMetaDataService implements ISessionMetaDataService
{
	/**
	 * The session flagged system, else the newest by planning date; a null item when the shed has
	 * none.
	 */
	@Override
	public Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
	{
		// Takes the first entry in row order whose isSystem is true. Failing that, it takes the
		// least element by the DTO's own ordering, or null when the list is empty, the case in
		// which Collections.min would throw.
		return getPackingShedSessionMetaData(session, packingShed).map(all -> all.stream()
		                                                                         .filter(PackingSessionMetaDataDTO::isSystem)
		                                                                         .findFirst()
		                                                                         .orElse(all.isEmpty() ? null : Collections.min(all)));
	}

	@Override
	public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, UUID packingShedId)
	{
		// The query has no order by, so the row order, and with it which system entry comes first,
		// is not fixed.
		return JsonRows.list(session, "select data from session_metadata where packshed_id = :shed", Map.of("shed", packingShedId), PackingSessionMetaDataDTO.class);
	}

	@Override
	public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
	{
		return getPackingShedSessionMetaData(session, packingShed.getId());
	}

	@Override
	public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> packingShed, List<PackingSessionMetaDataDTO> metaData)
	{
		// Issues one upsert per entry in list order, and on conflict the row is moved to this
		// shed. An empty list issues no statement. The row counts are dropped and the input list
		// is returned.
		return Multi.createFrom()
		            .iterable(metaData)
		            .onItem()
		            .transformToUniAndConcatenate(meta -> JsonRows.update(session,
		                                                                  "insert into session_metadata (packing_session_id, packshed_id, data) values (:id, :shed, :data) on conflict (packing_session_id) do update set packshed_id = excluded.packshed_id, data = excluded.data",
		                                                                  Map.of("id", meta.getPackingSessionId(), "shed", packingShed.getId(), "data", JsonRows.write(meta))))
		            .collect()
		            .asList()
		            .replaceWith(metaData);
	}
}
