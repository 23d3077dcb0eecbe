/*
 * Reads and replaces session metadata reactively, each call using the given session and completing
 * as a Uni.
 */
package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * The metadata of each packing session of a packing shed.
 */
public interface ISessionMetaDataService
{
	/**
	 * Completes with the metadata of the shed's current session.
	 */
	Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);

	/**
	 * Looks the shed's session metadata up by the shed's id.
	 */
	Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, UUID packingShedId);

	/**
	 * Same list, taken from the shed object.
	 */
	Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);

	/**
	 * Takes the whole metadata list for the shed and completes with a list.
	 */
	Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> packingShed, List<PackingSessionMetaDataDTO> metaData);
}
