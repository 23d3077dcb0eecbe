/*
 * Turns a "ResetAllPackInstructionChecksum" event-bus message into a farm action and forwards it
 * to the publisher named "FarmUpdate". The sender is answered with "success", or with a 500
 * failure. The incoming UWEServerMessage is wrapped unchanged in a FarmIdentifiableAction tagged
 * ResetAllPackInstructionChecksumsAction.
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
public class ResetAllPackInstructionsChecksumsListener extends DefaultWebServerListener {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("ResetAllPackInstructionChecksum")
    public Uni<Void> handleResetAllPackInstructionChecksum(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.debug("🔄 Reset all pack instructions checksums event received for farm: {}", serverMessage.getFarmId());

        // The publish and the reply sit in separate invoke stages on a lazy void Uni, so nothing
        // is sent until the Uni is subscribed. If publishing throws, the reply stage is skipped,
        // and the failure stage answers with code 500 and the exception text.
        return Uni.createFrom().voidItem()
            .onItem().invoke(() -> {
                // Forward to FarmUpdate as FarmIdentifiableAction
                var fia = new FarmIdentifiableAction<>(serverMessage)
                    .setFarmAction(FarmAction.ResetAllPackInstructionChecksumsAction);
                farmUpdatePublisher.publish(fia);
                log.info("✅ Successfully published reset all pack instructions checksums action");
            })
            .onItem().invoke(() -> message.reply("success"))
            .onFailure().invoke(err -> {
                log.error("❌ Failed to process reset all pack instructions checksums event", err);
                message.fail(500, "ResetAllPackInstructionChecksum - " + err.getMessage());
            });
    }
}
