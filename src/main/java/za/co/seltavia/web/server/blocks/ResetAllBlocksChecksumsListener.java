/*
 * Handles ResetAllBlockChecksum event-bus messages by wrapping the incoming message in a single
 * ResetAllBlockChecksumsAction farm action, sending it on the FarmUpdate publisher and replying
 * "success"; no database session is used.
 */
package za.co.seltavia.web.server.blocks;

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
public class ResetAllBlocksChecksumsListener extends DefaultWebServerListener
{
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("ResetAllBlockChecksum")
    public Uni<Void> handleResetAllBlockChecksum(Message<UWEServerMessage> message)
    {
        UWEServerMessage serverMessage = message.body();

        log.debug("\ud83d\udd04 Reset all block checksums event received for farm: {}", serverMessage.getFarmId());

        // Both invoke steps run in order once the Uni is subscribed; if building or sending the
        // action throws, the reply is skipped and onFailure fails the message with code 500 and
        // the error text.
        return Uni.createFrom().voidItem()
            .onItem().invoke(() -> {
                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(serverMessage).setFarmAction(FarmAction.ResetAllBlockChecksumsAction);
                farmUpdatePublisher.send(fia);
                log.info("\u2705 Published ResetAllBlockChecksumsAction");
            })
            .onItem().invoke(() -> message.reply("success"))
            .onFailure().invoke(err -> {
                log.error("\u274c Failed to process reset all block checksums event", err);
                message.fail(500, "ResetAllBlockChecksum - " + err.getMessage());
            });
    }
}
