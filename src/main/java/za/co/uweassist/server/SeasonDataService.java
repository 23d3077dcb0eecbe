/*
 * Stores each shed's season report as JSON in season_data under the shed's seasonDataId. Session
 * reports are stored as SessionReportData resource items, found through the season's map from
 * session id to item id. Saving a session report writes its item, and it rewrites the season only
 * when the map gains an entry. Reading all session reports follows the map. migrateToResourceItems
 * moves inline reports into items one at a time through the same helper, then stores the season.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.server.dbfields.PackshedClassifications;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;

/**
 * Season reports are stored one row each under the packing shed's seasonDataId; a migrated season
 * keeps each session report as a SessionReportData resource item and maps session ids to them.
 */
@Singleton
public class SeasonDataService implements ISeasonDataService
{
	@Override
	public Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, PackingShed<?> shed)
	{
		// A shed with no seasonDataId gets a null item from the overload below.
		return getSeasonData(session, shed.getSeasonDataId());
	}

	@Override
	public Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, UUID seasonDataId)
	{
		if (seasonDataId == null)
		{
			return Uni.createFrom()
			          .nullItem();
		}
		// A null item when no row has the id.
		return JsonRows.one(session, "select data from season_data where id = :id", Map.of("id", seasonDataId), SeasonReportDTO.class);
	}

	/**
	 * A shed without a seasonDataId is given one.
	 */
	@Override
	public Uni<SeasonReportDTO> updateSeasonData(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO report)
	{
		if (shed.getSeasonDataId() == null)
		{
			// The new id is set only on the shed in memory; the shed is not written here, so its
			// owner has to be stored for the season to be found again.
			shed.setSeasonDataId(UUID.randomUUID());
		}
		// The upsert replaces the stored JSON whole, keyed on the shed's id.
		return JsonRows.update(session, "insert into season_data (id, data) values (:id, :data) on conflict (id) do update set data = excluded.data",
		                       Map.of("id", shed.getSeasonDataId(), "data", JsonRows.write(report)))
		               .replaceWith(report);
	}

	/**
	 * Stores each inline session report as its own resource item, then stores and returns the season
	 * with the map to them and no inline reports.
	 */
	@Override
	public Uni<SeasonReportDTO> migrateToResourceItems(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO report)
	{
		// A new DTO is built, so the input report keeps its inline list. Only the year and the map
		// are copied from it; any other field of the input is not carried over.
		SeasonReportDTO migrated = new SeasonReportDTO();
		migrated.setYear(report.getYear());
		migrated.setMigratedToResourceItems(true);
		// Copying the map leaves the input's map untouched while saveReportItem adds to the copy.
		// A session that is already mapped keeps its item id, and that item is overwritten.
		migrated.setSessionReportResourceItems(report.getSessionReportResourceItems() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(report.getSessionReportResourceItems()));
		migrated.setSessionReports(new ArrayList<>());
		List<SessionReportDTO> reports = report.getSessionReports() == null ? List.of() : report.getSessionReports();
		// The reports are saved one after another on the single session. The season row is written
		// only after every item is saved, and a failure stops the chain before it.
		return Multi.createFrom()
		            .iterable(reports)
		            .onItem()
		            .transformToUniAndConcatenate(sessionReport -> saveReportItem(session, migrated, sessionReport))
		            .collect()
		            .asList()
		            .chain(() -> updateSeasonData(session, shed, migrated));
	}

	@Override
	public Uni<UUID> saveSessionReport(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO season, SessionReportDTO report)
	{
		// added is worked out before saveReportItem puts the key in the map, because a check made
		// afterwards would always find it. For example, if the season maps only session A, saving
		// B rewrites the season, but saving A again only rewrites A's item.
		boolean added = season.getSessionReportResourceItems() == null || !season.getSessionReportResourceItems()
		                                                                         .containsKey(report.getId());
		return saveReportItem(session, season, report).call(() -> added ? updateSeasonData(session, shed, season) : Uni.createFrom()
		                                                                                                                .voidItem());
	}

	/**
	 * Stores the report as the resource item the season's map names for its session, adding the
	 * entry when there is none; the season itself is not stored.
	 */
	private static Uni<UUID> saveReportItem(Mutiny.Session session, SeasonReportDTO season, SessionReportDTO report)
	{
		if (season.getSessionReportResourceItems() == null)
		{
			season.setSessionReportResourceItems(new LinkedHashMap<>());
		}
		// computeIfAbsent reuses an existing item id, so saving the same session twice replaces
		// one item instead of creating a second one.
		UUID itemId = season.getSessionReportResourceItems()
		                    .computeIfAbsent(report.getId(), sessionId -> UUID.randomUUID());
		// The report is stored as UTF-8 JSON bytes, which matches the decoding in
		// getAllSessionReports.
		return ResourceItem.save(session, itemId, PackshedClassifications.SessionReportData.name(), JsonRows.write(report)
		                                                                                                 .getBytes(StandardCharsets.UTF_8))
		                   .replaceWith(itemId);
	}

	@Override
	public Uni<List<SessionReportDTO>> getAllSessionReports(Mutiny.Session session, SeasonReportDTO season)
	{
		Map<UUID, UUID> items = season.getSessionReportResourceItems() == null ? Map.of() : season.getSessionReportResourceItems();
		// Items are fetched one at a time in map order, and ids whose getData yields null are
		// skipped without failing. The final copy gives an ArrayList.
		return Multi.createFrom()
		            .iterable(items.values())
		            .onItem()
		            .transformToUniAndConcatenate(itemId -> new ResourceItem(itemId).getData(session))
		            .filter(data -> data != null)
		            .map(data -> JsonRows.read(new String(data, StandardCharsets.UTF_8), SessionReportDTO.class))
		            .collect()
		            .asList()
		            .map(ArrayList::new);
	}
}
