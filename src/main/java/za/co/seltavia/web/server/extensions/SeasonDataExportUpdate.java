/*
 * Registers a sorted system update that, when run, only logs a start message and completes with
 * true, without touching the session or enterprise it receives. exportSeasonReport holds the
 * export rules for one season report. Null reports, migrated reports and reports without session
 * reports all complete with true without exporting. Only a report with session reports is passed
 * to the DataExporter, together with its resolved season year.
 */
package za.co.seltavia.web.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.web.dto.DataExporter;
import za.co.uweassist.web.dto.reports.SeasonReportDTO;

@Log4j2
@SortedUpdate(sortOrder = 1100, taskCount = 1, force = false)
public class SeasonDataExportUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IFarmService<?> farmService;
    @Inject
    private ISeasonDataService seasonDataService;


    private final DataExporter dataExporter = new DataExporter();

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("\ud83d\ude80 Starting SeasonData export update");

        return Uni.createFrom().item(Boolean.TRUE);
    }

    /**
     * Helper to export a season report to UWE schema
     */
    private Uni<Boolean> exportSeasonReport(SeasonReportDTO seasonReport)
    {
        if (seasonReport == null)
        {
            log.info("\u2139\ufe0f No season data to export; skipping");
            return Uni.createFrom().item(Boolean.TRUE);
        }
        // Migrated reports never reach the exporter; the resource-item count only decides which
        // message is logged.
        if (seasonReport.isMigratedToResourceItems())
        {
            // Export is not performed for seasons migrated to resource items
            int riCount = seasonReport.getSessionReportResourceItems() != null ? seasonReport.getSessionReportResourceItems()
                .size() : 0;
            if (riCount == 0)
            {
                log.info("\u2139\ufe0f Migrated season data has no resource items to export; skipping");
                return Uni.createFrom().item(Boolean.TRUE);
            }
            // A year of zero or less falls back to getCurrentSeason(); for example, a report with
            // year 0 is logged under the current season.
            int year = seasonReport.getYear() > 0 ? seasonReport.getYear() : getCurrentSeason();
            log.info("\ud83d\udcbe Migrated season {} with {} session report resource items; loading for export is deferred.", year, riCount);
            return Uni.createFrom().item(Boolean.TRUE);
        }
        if(seasonReport.getSessionReports() != null && !seasonReport.getSessionReports().isEmpty())
        {
            int seasonYear = seasonReport.getYear() > 0 ? seasonReport.getYear() : getCurrentSeason();
            log.info("\ud83d\udcbe Exporting season {} with {} session report(s) to uwe schema", seasonYear, seasonReport.getSessionReports().size());

            // The session reports are copied into a new ArrayList, so the exporter gets its own
            // list rather than the report's collection; the result of this call is the Uni the
            // exporter returns.
            return dataExporter.exportSeasonResults(seasonYear, new ArrayList<>(seasonReport.getSessionReports()));
        }
        else
        {
            log.info("\u2139\ufe0f No season data to export; skipping");
            return Uni.createFrom().item(Boolean.TRUE);
        }

    }
}
