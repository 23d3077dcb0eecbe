/*
 * Handles DeleteBlock event-bus messages by turning a list of selected blocks into one DeleteBlock
 * farm action per block, each sent on the FarmUpdate publisher. handleDeleteBlock opens a
 * Hibernate Reactive transaction. processDeleteBlock looks up the farm by the message's farm id,
 * then converts the blocks and publishes the actions. The handler replies "success" once the
 * transaction completes, or fails the message with code 500 and the error text.
 */
package za.co.seltavia.web.server.blocks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.BlockDTO;

@Log4j2
public class DeleteBlockListener extends DefaultWebServerListener
{
    @Inject
    private IFarmService<?> farmService;
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("DeleteBlock")
    public Uni<Void> handleDeleteBlock(Message<UWEServerMessage> message)
    {
        UWEServerMessage serverMessage = message.body();

        log.info("\ud83d\udd14 Delete block event received for farm: {}", serverMessage.getFarmId());

        Mutiny.SessionFactory sessionFactory =
            IGuiceContext.get(org.hibernate.reactive.mutiny.Mutiny.SessionFactory.class);

        // withTransaction commits when the Uni from processDeleteBlock completes and rolls back
        // when it fails; the reply and the failure callback run only after that outcome.
        return sessionFactory.withTransaction(session ->
                processDeleteBlock(session, serverMessage))
            .onItem().invoke(() -> {
                log.info("\u2705 Successfully processed delete block event");
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("\u274c Failed to process delete block event", err);
                message.fail(500, "DeleteBlock - " + err.getMessage());
            });
    }

    private Uni<Void> processDeleteBlock(Mutiny.Session session, UWEServerMessage message)
    {
        log.debug("\ud83d\udccb Processing delete block with session: {}", session.hashCode());

        // The farm result only sequences the work: a failed lookup fails the chain before any
        // action is published.
        return farmService.getFarm(session,
                message.getFarmId(), null
            )
            .chain(farm -> {
                try
                {
                    List<BlockDTO> sel = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                        .convertValue(message.getData().get("selectedBlocks"), new TypeReference<List<BlockDTO>>()
                        {
                        });
                    // Jackson's convertValue returns null when there is no selectedBlocks entry;
                    // that case, like an empty list, publishes nothing and still counts as
                    // success.
                    if (sel == null)
                    {
                        return Uni.createFrom().voidItem();
                    }

                    for (BlockDTO blockDTO : sel)
                    {
                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message).setFarmAction(FarmAction.DeleteBlock);
                        // Each pass overwrites the single blockId entry in the message data with
                        // the current block's id, and the action on the line above is built from
                        // that same message.
                        message.getData().put("blockId", blockDTO.getId()
                            .toString());
                        farmUpdatePublisher.send(fia);
                    }

                    return Uni.createFrom().voidItem();
                }
                catch (Exception e)
                {
                    log.error("\u274c Error processing block deletion", e);
                    // Returning a failed Uni instead of throwing lets withTransaction roll back,
                    // and the handler's onFailure then fails the message with 500.
                    return Uni.createFrom().failure(e);
                }
            });
    }
}
