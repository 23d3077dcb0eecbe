/*
 * Handles the "UnitOffline" event-bus message by marking the reporting grader as not responding
 * and broadcasting that change. It reads the payload's "message" map into a UnitOnlineAcknowledge,
 * then finds the farm, packing shed, grader and server inside one reactive transaction. The grader
 * is set to GraderResponseMissing with the current time as its last ack, and the message data is
 * enriched and published as an UpdateGraderAction on the "FarmUpdate" publisher. Missing data logs
 * a warning and completes normally; only a conversion error fails the Uni, which the handler
 * answers with code 500.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.GraderStatus;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;
import za.co.uweassist.server.services.IFarmService;

@Log4j2
public class UnitOfflineListener
        extends DefaultWebServerListener
{
	/**
	 * Guice injects the event publisher bound under the name "FarmUpdate", and each grader update
	 * is sent through it.
	 */
	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@Inject
	private IFarmService<?> farmService;

	@VertxEventDefinition("UnitOffline")
	public Uni<Void> handleUnitOffline(Message<UWEServerMessage> message)
	{
		log.info("🔔 Unit offline event received");
		var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

		return sessionFactory.withTransaction(session -> {
					var serverMessage = message.body();
					return processUnitOffline(session, serverMessage);
				})
				.onItem().invoke(() -> message.reply("success"))
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process unit offline event", err);
					message.fail(500, "UnitOffline - " + err.getMessage());
				});
	}

	private Uni<Void> processUnitOffline(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("🔌 Processing unit offline for session: {}", session.hashCode());
		// Expects getData() to be non-null. This check catches an absent key, and the null check
		// below catches a key whose value is null.
		if (!message.getData().containsKey("message"))
		{
			log.warn("⚠️ Message data does not contain 'message' key, cannot process message");
			return Uni.createFrom().voidItem();
		}
		Map<String, Object> objectMap = (Map<String, Object>) message.getData().get("message");

		if (objectMap == null)
		{
			log.warn("⚠️ Message object is null, cannot process message");
			return Uni.createFrom().voidItem();
		}
		UnitOnlineAcknowledge ack;
		try
		{
			// The default object mapper turns the untyped map into a typed acknowledgement. A
			// mapping exception becomes a failed Uni, so the caller receives a 500.
			ack = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(objectMap, UnitOnlineAcknowledge.class);
			if (ack == null) {
				log.warn("⚠️ Failed to convert message to UnitOnlineAcknowledge");
				return Uni.createFrom().voidItem();
			}
		}
		catch (Exception e)
		{
			log.error("❌ Error converting message to UnitOnlineAcknowledge", e);
			return Uni.createFrom().failure(e);
		}

		// The ID checks run after conversion, so a payload that cannot be converted fails even
		// when the IDs are also missing.
		if (message.getFarmId() == null) {
			log.warn("⚠️ Farm ID is null, cannot process message");
			return Uni.createFrom().voidItem();
		}
		if (message.getPackshedId() == null) {
			log.warn("⚠️ Packshed ID is null, cannot process message");
			return Uni.createFrom().voidItem();
		}

		return farmService.getFarm(session, message.getFarmId(), null)
				.chain(farm -> {
					if (farm == null) {
						log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
						return Uni.createFrom().voidItem();
					}
					
					PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
					if (packingShed == null) {
						log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
						return Uni.createFrom().voidItem();
					}
					
					Grader grader = packingShed.getGrader(ack.getGraderNumber());
					if (grader == null) {
						log.warn("⚠️ Grader not found for number: {}", ack.getGraderNumber());
						return Uni.createFrom().voidItem();
					}

					log.debug("🔄 Setting grader {} status to GraderResponseMissing", grader.getGraderNumber());
					// The status and ack time are changed on the grader before the server lookups.
					// If the server is missing, these changes are already made but nothing is
					// published.
					grader.setStatus(GraderStatus.GraderResponseMissing);
					grader.setLastAckTime(LocalDateTime.now());

					Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
					if (serverNumber == null) {
						log.warn("⚠️ Server number not found for grader: {}", grader.getGraderNumber());
						return Uni.createFrom().voidItem();
					}

					Server server = packingShed.getServer(serverNumber);
					if (server == null) {
						log.warn("⚠️ Server not found for number: {}", serverNumber);
						return Uni.createFrom().voidItem();
					}
					// The message's own data map is changed in place and then wrapped into the
					// action, so subscribers see these entries. resetStats and resetCount are
					// added as keys with null values.
					message.getData().put("serverId", server.getId());
					message.getData().put("grader", grader);
					message.getData().put("graderNumber", grader.getGraderNumber());
					message.getData().put("setStatus", grader.getStatus());
					message.getData().put("resetStats", null);
					message.getData().put("resetCount", null);

					FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
					fia.setFarmAction(FarmAction.UpdateGraderAction);
					log.debug("📤 Publishing farm update for grader: {}", grader.getGraderNumber());
					// The publish result is not chained into the returned Uni, so the reply does
					// not wait for subscribers.
					farmUpdatePublisher.publish(fia);
					
					// Don't reply here as we're already replying in onItem
					log.trace("✅ Successfully processed unit offline event for grader: {}", grader.getGraderNumber());
					return Uni.createFrom().voidItem();
				})
				.onFailure().invoke(err -> log.error("❌ Error processing unit offline: {}", err.getMessage(), err));
	}
}
