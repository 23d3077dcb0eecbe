/*
 * Handles the "UnitOnline" event-bus message by marking the acknowledging grader Online and
 * broadcasting the change. Inside one reactive transaction it resolves, one after another, the
 * enterprise for the application name, the "GraderSystem" system and its token, and then the farm.
 * It finds the grader named in the acknowledgement and stamps it with the current time. The
 * message data is enriched with the server ID, grader, status and last ack time, then published as
 * an UpdateGraderAction on the "FarmUpdate" publisher. The handler replies "success" when this
 * completes, or fails the message with code 500.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.GraderStatus;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;
import za.co.uweassist.server.services.IFarmService;

/**
 * Guice injects both fields. farmUpdatePublisher is the instance bound under the name
 * "FarmUpdate".
 */
@Log4j2
public class UnitOnlineListener
        extends DefaultWebServerListener
{
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@Inject
	private IFarmService<?> farmService;

	@VertxEventDefinition("UnitOnline")
	public Uni<Void> handleUnitOnline(Message<UWEServerMessage> message)
	{
		log.trace("🔔 Received unit online event");
		var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

		return sessionFactory.withTransaction(session -> {
					var serverMessage = message.body();
					return processUnitOnlineEvent(session, serverMessage);
				})
				.onItem().invoke(() -> {
					log.trace("✅ Successfully processed unit online event");
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process unit online event", err);
					message.fail(500, "UnitOnline - " + err.getMessage());
				});
	}

	private Uni<Void> processUnitOnlineEvent(Mutiny.Session session, UWEServerMessage message)
	{
		log.trace("📋 Processing unit online event with session: {}", session.hashCode());
		
		if (message.getFarmId() == null) {
			log.warn("⚠️ Farm ID is null, cannot process message");
			return Uni.createFrom().voidItem();
		}
		if (message.getPackshedId() == null) {
			log.warn("⚠️ Packshed ID is null, cannot process message");
			return Uni.createFrom().voidItem();
		}
		// This expects the "message" entry to already be a UnitOnlineAcknowledge object rather
		// than a map, and casts it directly.
		UnitOnlineAcknowledge ack = (UnitOnlineAcknowledge) message.getData().get("message");

		// Each lookup starts only after the previous one completes, and all of them share the same
		// transactional session.
		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(identityToken -> farmService.getFarm(session, message.getFarmId(), null)
										.chain(farm -> {
											PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
											Grader grader = packingShed.getGrader(ack.getGraderNumber());
											
											// An unknown grader fails the Uni, so the caller gets
											// a 500. A disabled grader instead completes normally,
											// with no status change and no publish.
											if (grader == null) {
												log.error("❌ Grader not found for number: {}", ack.getGraderNumber());
												return Uni.createFrom().failure(new IllegalStateException("Cannot find grader with number: " + ack.getGraderNumber()));
											}
											if (!grader.isEnabled()) {
												log.info("⚠️ Grader is disabled, skipping update for grader: {}", grader.getGraderNumber());
												return Uni.createFrom().voidItem();
											}
											grader.setStatus(GraderStatus.Online);
											grader.setLastAckTime(LocalDateTime.now());
											// The server is found through the grader's entry in
											// the packing shed's grader-to-server-number map.
											Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
											Server server = packingShed.getServer(serverNumber);
											message.getData().put("serverId", server.getId());
											message.getData().put("grader", grader);
											message.getData().put("graderNumber", grader.getGraderNumber());
											message.getData().put("setStatus", grader.getStatus());
											// Unlike the offline path, this also adds lastAckTime
											// and does not add the reset keys.
											message.getData().put("lastAckTime", grader.getLastAckTime());
											
											FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
											fia.setFarmAction(FarmAction.UpdateGraderAction);
											farmUpdatePublisher.publish(fia);
											
											log.trace("✅ Updated grader status to Online for grader: {}", grader.getGraderNumber());
											return Uni.createFrom().voidItem();
										})
										.onFailure().invoke(err -> log.error("❌ Error processing unit online event: {}", err.getMessage(), err)))));
	}
}
