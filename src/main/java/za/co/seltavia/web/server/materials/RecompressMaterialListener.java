/*
 * Turns a "RecompressMaterial" message into one "FarmUpdate" action per distinct selected material
 * id, with no database transaction. It reads the MaterialDTO array from the message data, drops
 * null entries, null ids and repeats, and publishes a RecompressMaterialImageAction for each
 * remaining id. It then replies "success", or fails with 500 if the returned Uni fails.
 */
package za.co.seltavia.web.server.materials;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.MaterialDTO;

/**
 * Handles RecompressMaterial events by queuing a recompress action for each selected material.
 */
@Log4j2
public class RecompressMaterialListener extends DefaultWebServerListener {

	@Inject
	@Named("FarmUpdate")
	private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

	@VertxEventDefinition("RecompressMaterial")
	public Uni<Void> handleRecompressMaterial(Message<UWEServerMessage> message) {
		log.info("🔔 Received recompress material event");
		return processRecompressMaterialEvent(message.body())
				.onItem().invoke(() -> {
					log.info("✅ Successfully processed recompress material event");
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process recompress material event", err);
					message.fail(500, "RecompressMaterial - " + err.getMessage());
				});
	}

	private Uni<Void> processRecompressMaterialEvent(UWEServerMessage message) {
		// The data must hold a MaterialDTO array under "selectedMaterials"; a missing key leaves
		// the id list empty.
		var selected = (MaterialDTO[]) message.getData().get("selectedMaterials");
		var materialIds = new ArrayList<String>();
		if (selected != null) {
			for (var dto : selected) {
				// Keeps the first occurrence of each id, in order: entries with ids a, b and a,
				// plus a null entry, yield [a, b].
				if (dto != null && dto.getId() != null && !materialIds.contains(dto.getId())) {
					materialIds.add(dto.getId());
				}
			}
		}

		// With nothing to recompress, the step still completes normally, so the sender receives
		// "success".
		if (materialIds.isEmpty()) {
			log.warn("⚠️ No material IDs provided for recompress");
			return Uni.createFrom().voidItem();
		}

		for (var idStr : materialIds) {
			var fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.RecompressMaterialImageAction);
			// Put the material ID in the message data for the farm action to read
			message.getData().put("materialId", idStr);
			farmUpdatePublisher.publish(fia);
			log.debug("✅ Queued recompress for materialId={}", idStr);
		}
		// Completes once every action has been handed to the publisher, without waiting for the
		// farm update handlers.
		return Uni.createFrom().voidItem();
	}
}
