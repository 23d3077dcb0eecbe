/*
 * Handles "ResetPackInstructionChecksum" event-bus messages by wrapping the incoming
 * UWEServerMessage in a FarmIdentifiableAction tagged ResetPackInstructionChecksumsAction and
 * publishing it to "FarmUpdate". A private helper does the wrapping and publishing and returns an
 * already-settled Uni. The handler then replies "success" or fails the message with code 500.
 */
package za.co.seltavia.web.server.packinstructions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

@Log4j2
public class ResetPackInstructionsChecksumsListener extends DefaultWebServerListener {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("ResetPackInstructionChecksum")
    public Uni<Void> handleResetPackInstructionChecksum(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.info("🔔 Reset pack instruction checksum event received for farm: {}", serverMessage.getFarmId());

        return processResetPackInstructionChecksum(serverMessage)
            .onItem().invoke(() -> {
                log.trace("✅ Successfully processed reset pack instruction checksum event");
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("❌ Failed to process reset pack instruction checksum event", err);
                message.fail(500, "ResetPackInstructionChecksum - " + err.getMessage());
            });
    }

    /**
     * The publish runs as soon as this method is called, before anything subscribes to the
     * returned Uni. An exception from building or publishing is caught and returned as a failed
     * Uni, so the handler's failure stage can report it with code 500.
     */
    private Uni<Void> processResetPackInstructionChecksum(UWEServerMessage message) {
        log.debug("📋 Forwarding reset pack instruction checksum to FarmUpdate action");
        // Wrap and publish as FarmIdentifiableAction for FarmUpdate to handle
        try {
            var fia = new FarmIdentifiableAction<>(message)
                .setFarmAction(FarmAction.ResetPackInstructionChecksumsAction);
            farmUpdatePublisher.publish(fia);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }
}
