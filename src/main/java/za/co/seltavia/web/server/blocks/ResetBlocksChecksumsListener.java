/*
 * Handles ResetBlockChecksum event-bus messages: the whole incoming message becomes one
 * ResetBlockChecksumsAction farm action sent on the FarmUpdate publisher, after which the sender
 * gets "success". It differs from the reset-all listener only in the action, the event name and
 * the log and error texts.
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
public class ResetBlocksChecksumsListener extends DefaultWebServerListener
{
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("ResetBlockChecksum")
    public Uni<Void> handleResetBlockChecksum(Message<UWEServerMessage> message)
    {
        UWEServerMessage serverMessage = message.body();

        log.debug("\ud83d\udd04 Reset block checksum(s) event received for farm: {}", serverMessage.getFarmId());

        return Uni.createFrom().voidItem()
            .onItem().invoke(() -> {
                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(serverMessage).setFarmAction(FarmAction.ResetBlockChecksumsAction);
                // The send runs before the reply step, so the sender hears "success" only after
                // the action was handed to the publisher without throwing; a thrown error becomes
                // a 500 failure reply.
                farmUpdatePublisher.send(fia);
                log.info("\u2705 Published ResetBlockChecksumsAction (station-scoped)");
            })
            .onItem().invoke(() -> message.reply("success"))
            .onFailure().invoke(err -> {
                log.error("\u274c Failed to process reset block checksum(s) event", err);
                message.fail(500, "ResetBlockChecksum - " + err.getMessage());
            });
    }
}
