package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;

/**
 * A packing shed's season report, stored under its seasonDataId; migrated seasons keep each session
 * report as a resource item of its own.
 */
public interface ISeasonDataService
{
	/**
	 * Reads the season report that the shed's seasonDataId points at.
	 */
	Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, PackingShed<?> shed);

	/**
	 * Reads the season report straight from its id, without the shed.
	 */
	Uni<SeasonReportDTO> getSeasonData(Mutiny.Session session, UUID seasonDataId);

	Uni<SeasonReportDTO> updateSeasonData(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO report);

	/**
	 * Moves the season's session reports into resource items of their own.
	 */
	Uni<SeasonReportDTO> migrateToResourceItems(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO report);

	/**
	 * Stores or replaces the session report as a resource item and records it in the season's map;
	 * when the map gains the session, the season is stored too.
	 */
	Uni<UUID> saveSessionReport(Mutiny.Session session, PackingShed<?> shed, SeasonReportDTO season, SessionReportDTO report);

	/**
	 * Every session report of the season, each read from its own resource item.
	 */
	Uni<List<SessionReportDTO>> getAllSessionReports(Mutiny.Session session, SeasonReportDTO season);
}
