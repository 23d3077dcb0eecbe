/*
 * Ensures the SeasonData classification and resource item type exist for the GraderSystem, then
 * builds or migrates season report data for the one farm and packing shed configured for this
 * system. update resolves the system and its token, creates the classification and then the type,
 * and then runs performDataMigration. The migration loads the farm and shed and reads any season
 * report the shed already references. It then either re-saves that report, migrates its inline
 * per-day reports into resource items, or builds a new report from the shed's packing sessions
 * through buildSeasonReport and buildSessionReport. Each path ends by saving the shed and
 * refreshing the farm cache, all on the one Mutiny session.
 */
package za.co.seltavia.web.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.ReportMappings;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.server.dbfields.PackshedClassifications;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

@SortedUpdate(sortOrder = 866, taskCount = 1, force = false)
@Log4j2
public class SeasonDataUpdate2026 implements ISystemUpdate, IUWESystem
{
	@Inject
	private IClassificationService<?> classificationService;

	@Inject
	private IResourceItemService<?> resourceItemService;

	@Inject
	private IFarmService<?> farmService;

	@Inject
	private ISessionMetaDataService sessionMetaDataService;

	@Inject
	private IStaffService<?> staffService;

	@Inject
	private IStaffTimesheetService<?> staffTimesheetService;

	@Inject
	private IPackingSessionService<?> packingSessionService;

	@Inject
	private IPackingShedService<?> packingShedService;

	@Inject
	private ISeasonDataService seasonDataService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🔄 Starting Season Data Update 2026");

		// The token is fetched after the system and paired with it, because every later step needs
		// both and a Uni carries only one item.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
				.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
						.map(token -> new Pair<>(system, token)))
				.chain(pair ->
				{
					var system = pair.getKey();
					var token = pair.getValue();

					// The classification is created before the resource item type, and both before
					// the migration, so the SeasonData entries the migration writes have their
					// classification and type in place. The chain yields TRUE only when all three
					// complete; a failure is logged below and still fails the update.
					return classificationService
							.create(session, PackshedClassifications.SeasonData, system,
									PackshedClassifications.PackShedClassifications, token)
							.chain(() -> resourceItemService.createType(session, PackshedClassifications.SeasonData.name(),
									PackshedClassifications.SeasonData.classificationDescription(), system, token))
							.chain(() -> performDataMigration(session, system, token))
							.replaceWith(Boolean.TRUE);
				})
				.onItem().invoke(() -> log.info("✅ Season Data classification, type ensured and data migrated if needed"))
				.onFailure().invoke(err -> log.error("❌ Error in Season Data Update 2026", err));
	}

	private Uni<Void> performDataMigration(Mutiny.Session session, ISystems<?, ?> system, UUID token)
	{
		// Both ids come from the system configuration; if either is missing, no farm is read and
		// the update succeeds with nothing migrated.
		UUID farmId = getSystemFarmId();
		UUID packshedId = getSystemPackingShedId();
		Uni<Void> populate;
		if (farmId != null && packshedId != null)
		{
			populate = farmService.getFarm(session, farmId, system, token)
					.chain(farm ->
					{
						if (farm == null)
						{
							log.warn("⚠️ System farm {} not found; skipping migration", farmId);
							return Uni.createFrom().voidItem();
						}
						var shed = farm.getPackingShed(packshedId);
						if (shed == null)
						{
							log.warn("⚠️ System packing shed {} not found on farm {}; skipping migration", packshedId,
									farmId);
							return Uni.createFrom().voidItem();
						}

						// Fetch existing season data first so we can preserve per-day SessionReportDTO entries
						Uni<SeasonReportDTO> existingReportUni;
						// A shed that already points at season data keeps it if the migration fails.
						boolean hadSeasonData = shed.getSeasonDataId() != null;
						if (shed.getSeasonDataId() == null)
						{
							// Brand new shed; we'll create an empty report, then populate.
							shed.setSeasonDataId(UUID.randomUUID());
							// The random id is set only on the in-memory shed here; it is passed
							// on when the shed is saved by updatePackshed later in the chain.
							existingReportUni = Uni.createFrom().item(new SeasonReportDTO());
						} else
						{
							// Existing id present; only treated as populated if the stored report actually holds data
							existingReportUni = seasonDataService.getSeasonData(session, shed.getSeasonDataId())
									.onFailure().recoverWithItem(err ->
									{
										log.warn("⚠️ Error fetching existing season data for shed {}; creating new report", shed.getName());
										return new SeasonReportDTO();
									});
						}

						return existingReportUni
								.chain(existingReport ->
								{
									// Check if data is already populated:
									// 1) Either inline sessionReports exist, or
									// 2) Type-based cache (resource items) exists in getSessionReportResourceItems()
									boolean hasInlineData = existingReport.getSessionReports() != null
											&& !existingReport.getSessionReports().isEmpty();
									// Resource items count only when the report is also flagged as
									// migrated; a report with items but no flag is judged on its
									// inline data alone.
									boolean hasResourceItems = existingReport.isMigratedToResourceItems()
											&& existingReport.getSessionReportResourceItems() != null
											&& !existingReport.getSessionReportResourceItems().isEmpty();

									// By this point the id is always set, since the branch above
									// assigns one when it was missing, so the choice rests on the
									// two flags. Example: inline reports present and the migrated
									// flag false leads to the migrate branch; neither present
									// leads to a full rebuild.
									if (shed.getSeasonDataId() != null && (hasInlineData || hasResourceItems))
									{
										if (hasResourceItems)
										{
											// Per-session resources already exist; skip the inline migration.
											log.info("ℹ️ SeasonDataId already populated and migrated for shed {}; {} resource items cached. Skipping.",
													shed.getName(), existingReport.getSessionReportResourceItems().size());
											// Still ensure pointer is consistent (id is already set).
											return seasonDataService.updateSeasonData(session, shed, existingReport)
													.chain(() -> packingShedService.updatePackshed(
															session, farmId, shed.getName(), shed, system, token)
															.chain(() -> farmService.updateCache(session, farmId, farm, system, token)))
													.replaceWithVoid();
										}

										// Populated but not migrated yet: migrate legacy inline
										// data into resources, then update the shed wrapper.
										log.info("ℹ️ SeasonDataId already populated and contains data for shed {}; checking migration status", shed.getName());
										if (!existingReport.isMigratedToResourceItems())
										{
											log.info("🔄 Existing season data not yet migrated for shed {}; starting migration...", shed.getName());
											// The report returned by the migration, not
											// existingReport, is what gets saved, so the shed
											// keeps the migrated form.
											return seasonDataService.migrateToResourceItems(session, shed, existingReport)
													// migrateToResourceItems returns SeasonReportDTO wrapper for shed update
													.chain(migrated -> seasonDataService.updateSeasonData(session, shed, migrated))
													.chain(() -> packingShedService.updatePackshed(
															session, farmId, shed.getName(), shed, system, token)
															.chain(() -> farmService.updateCache(session, farmId, farm, system, token)))
													.replaceWithVoid();
										}
										// Already migrated: ensure pointer is stored (id exists) then stop.
										return seasonDataService.updateSeasonData(session, shed, existingReport)
												.chain(() -> packingShedService.updatePackshed(
														session, farmId, shed.getName(), shed, system, token)
														.chain(() -> farmService.updateCache(session, farmId, farm, system, token)))
												.replaceWithVoid();
									}

									// Otherwise perform migration now
									log.info("🚀 Populating SeasonData for shed: {}", shed.getName());
									// A copy of the farm's pack instructions is made once and
									// shared by every session report, and each session report
									// copies it again.
									List<PackInstruction> basePackInstructions = new ArrayList<>(farm.getAllPackInstructions());

									return staffService.getAllStaff(session, farm, system, token)
											.chain(allStaff ->
											{
												var staffByString = new HashMap<String, PackingStaff>();
												var staffByInt = new HashMap<Integer, PackingStaff>();
												// The staff list is copied before indexing; the two
												// lookup maps are filled here and passed down to
												// each session report.
												indexStaff(new ArrayList<>(allStaff), staffByString, staffByInt);

												return sessionMetaDataService.getPackingShedSessionMetaData(session, shed.getId())
														.onItem().ifNull().continueWith(Collections.emptyList())
														.chain(metaList -> buildSeasonReport(session, shed, basePackInstructions,
																staffByString, staffByInt, metaList))
														// Persist per-day reports as session-report resources
														.chain(seasonReport -> seasonDataService.migrateToResourceItems(session, shed, seasonReport))
														.chain(() -> packingShedService.updatePackshed(
																session, farmId, shed.getName(), shed, system, token)
																.chain(() -> farmService.updateCache(session, farmId, farm, system, token)));
											});
								})
								.onFailure().call(err ->
								{
									log.error("❌ Migration failed for shed {}: {}", shed.getName(), err.getMessage());
									// onFailure().call runs this step and then re-emits the
									// original failure, so update still logs the error and fails;
									// a shed that already had season data is left untouched.
									if (hadSeasonData)
									{
										return Uni.createFrom().voidItem();
									}
									// Save empty report as fallback for a shed that had none
									SeasonReportDTO fallback = new SeasonReportDTO();
									// getCurrentSeason supplies the year, so the fallback is an
									// empty report for the current season, stored under the shed's
									// id, including an id just generated above.
									fallback.setYear(getCurrentSeason());
									return seasonDataService.updateSeasonData(session, shed, fallback)
											.chain(() -> packingShedService.updatePackshed(
													session, farmId, shed.getName(), shed, system, token)
													.chain(() -> farmService.updateCache(session, farmId, farm, system, token)))
											.replaceWithVoid();
								})
								.replaceWithVoid();
					});
		} else
		{
			populate = Uni.createFrom().voidItem();
			log.info("ℹ️ System farm or shed ID not set; skipping data migration in SeasonDataUpdate2026");
		}

		return populate;
	}

	/**
	 * Builds one SeasonReportDTO from the shed's session metadata, with one SessionReportDTO per
	 * usable session, in newest-first order.
	 */
	private Uni<SeasonReportDTO> buildSeasonReport(Mutiny.Session session, PackingShed<?> shed,
												   List<PackInstruction> basePackInstructions,
												   Map<String, PackingStaff> staffByString,
												   Map<Integer, PackingStaff> staffByInt,
												   List<PackingSessionMetaDataDTO> metaList)
	{
		// Newest session first; sessions without a planning date come last
		var ordered = new ArrayList<>(metaList);
		// Entries without a session id are dropped first, since buildSessionReport looks
		// everything up by that id.
		ordered.removeIf(meta -> meta == null || meta.getPackingSessionId() == null);
		// nullsLast on the reverse order puts the newest dates first and null planning dates
		// last, e.g. [2026-03-02, 2026-03-01, null].
		ordered.sort(Comparator.comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate,
				Comparator.nullsLast(Comparator.reverseOrder())));

		// transformToUniAndConcatenate subscribes to one session's report at a time and keeps the
		// sorted order, so the reads on the shared Mutiny session never overlap.
		return io.smallrye.mutiny.Multi.createFrom().iterable(ordered)
				.onItem().transformToUniAndConcatenate(meta -> buildSessionReport(session, meta, shed, basePackInstructions,
						staffByString, staffByInt))
				.collect().asList()
				.map(dtos ->
				{
					// A session whose mapping yields null is left out, so the list may be shorter
					// than the sorted metadata.
					dtos.removeIf(Objects::isNull);
					var seasonReport = new SeasonReportDTO();
					seasonReport.setYear(getCurrentSeason());
					seasonReport.setSessionReports(dtos);
					return seasonReport;
				});
	}

	private Uni<SessionReportDTO> buildSessionReport(Mutiny.Session session, PackingSessionMetaDataDTO meta,
												 	 PackingShed<?> shed, List<PackInstruction> basePackInstructions,
												 	 Map<String, PackingStaff> staffByString,
												 	 Map<Integer, PackingStaff> staffByInt)
	{
		// Reads the packing session and then its timesheets, and maps them with ReportMappings; a
		// null timesheet result is treated as no timesheets.
		return packingSessionService.getSession(session, meta.getPackingSessionId())
				.chain(packingSession -> staffTimesheetService.getTimesheets(session, meta.getPackingSessionId())
						.onItem().ifNull().continueWith(Collections.emptyList())
						.onItem().transform(timesheets ->
						{
							// Each session gets its own copy of the pack instructions, so the
							// mapper never receives the list shared across sessions.
							List<PackInstruction> packInstructions = new ArrayList<>(basePackInstructions);
							return ReportMappings.INSTANCE.toSessionReportDTO(packingSession, meta.getPackingSessionId(),
									timesheets, shed, packInstructions);
						}));
	}

	/**
	 * Fills both maps from the staff list, keyed by staff id as a number and as text; a null list,
	 * null members and members without an id are skipped.
	 */
	private void indexStaff(List<PackingStaff> allStaff,
						   Map<String, PackingStaff> staffByString,
						   Map<Integer, PackingStaff> staffByInt)
	{
		if (allStaff == null)
		{
			return;
		}

		for (var staff : allStaff)
		{
			if (staff == null)
			{
				continue;
			}
			var staffNumber = staff.getStaffId();
			if (staffNumber == null)
			{
				continue;
			}

			// A later staff member with the same id replaces the earlier one in both maps.
			staffByInt.put(staffNumber, staff);
			var key = String.valueOf(staffNumber);
			staffByString.put(key, staff);
			// Also index without leading zeros
			var stripped = key.replaceFirst("^0+", "");
			// The stripped key is added only when it differs; for example, the text key for 42 is
			// "42", which strips to itself, so no second entry is made.
			if (!stripped.equals(key))
			{
				staffByString.put(stripped, staff);
			}
		}
	}

}
