/*
 * Seeds, for the GraderSystem, the SessionReportData classification under PackShedClassifications,
 * a resource item type for it, and the BarcodeReceived classification, one after another. update
 * resolves the system and its token and returns TRUE once all three steps finish; a failure is
 * logged and still fails the update.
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

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.server.dbfields.GraderEventTypes;
import za.co.uweassist.server.dbfields.PackshedClassifications;

@SortedUpdate(sortOrder = 584, taskCount = 1)
@Log4j2
public class SessionReportDataUpdate2026 implements ISystemUpdate
{

	@Inject
	private IClassificationService<?> classificationService;

	@Inject
	private IResourceItemService<?> resourceItemService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🔄 Starting SessionReportData classification + type seeding");

		// The token lookup is nested inside the system step, so both values are in scope for the
		// seeding without pairing them.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
				.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
						.chain(token -> this.ensureClassificationAndType(session, system, token)))
				.replaceWith(Boolean.TRUE)
				.onItem().invoke(() -> log.info("✅ SessionReportData classification and resource item type ensured"))
				.onFailure().invoke(err -> log.error("❌ Error in SessionReportData Update 2026", err));
	}

	private Uni<Void> ensureClassificationAndType(Mutiny.Session session, ISystems<?, ?> system, UUID token)
	{
		// The classification is created before its resource item type; here the type is created
		// from the enum constant itself rather than from its name and description.
		return classificationService
				.create(session, PackshedClassifications.SessionReportData, system,
						PackshedClassifications.PackShedClassifications, token)
				.chain(() -> resourceItemService.createType(session, PackshedClassifications.SessionReportData, system,
						token))
				.chain(() -> classificationService
						.create(session, GraderEventTypes.BarcodeReceived, system,
								PackshedClassifications.PackShedClassifications, token))
				.replaceWithVoid();
	}
}
