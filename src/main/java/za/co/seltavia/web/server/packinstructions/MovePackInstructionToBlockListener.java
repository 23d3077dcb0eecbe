/*
 * Handles the MovePackInstructionToBlock event-bus message. It loads the message's farm in a
 * reactive Hibernate session and converts the selectedInstructions entry of the message data into
 * pack instruction DTOs. It then sends one MovePackInstructionToBlockAction per selected
 * instruction to the FarmUpdate publisher. The sender gets "success" after the loop has sent every
 * action, or a 500 failure carrying the error text. The results of the send calls are not chained
 * into the returned Uni.
 */
package za.co.seltavia.web.server.packinstructions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.PackInstructionDTO;

@Log4j2
public class MovePackInstructionToBlockListener extends DefaultWebServerListener
{
    @Inject
    private IFarmService<?> farmService;

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("MovePackInstructionToBlock")
    public Uni<Void> handle(Message<UWEServerMessage> message)
    {
        UWEServerMessage serverMessage = message.body();

        log.info("🔔 Move Pack Instruction → Block event received for farm: {}", serverMessage.getFarmId());

        // The session factory is looked up from the Guice context on each event rather than
        // injected.
        Mutiny.SessionFactory sf = IGuiceContext.get(Mutiny.SessionFactory.class);
        // withSession opens no transaction. The session lives until the Uni returned by process
        // completes.
        return sf.withSession(sess -> process(sess, serverMessage))
                .onItem().invoke(ignored -> {
                    log.info("✅ Successfully queued move PI→Block farm actions");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process MovePackInstructionToBlock event", err);
                    // invoke does not recover, so the failure also stays on the Uni returned to
                    // the event framework after the 500 reply.
                    message.fail(500, "MovePackInstructionToBlock - " + err.getMessage());
                });
    }

    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message)
    {
        // The farm lookup gates the rest: if it fails, no action is sent and the sender gets the
        // 500 reply.
        return farmService.getFarm(session, message.getFarmId(), null, new UUID[0])
                .chain(farm -> {
                    try {
                        ObjectMapper mapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                        // Jackson's convertValue returns null when the key is absent, which the
                        // check below treats like an empty selection.
                        PackInstructionDTO[] sel = mapper.convertValue(message.getData().get("selectedInstructions"), PackInstructionDTO[].class);
                        // A missing or empty selection completes normally, so the sender still
                        // receives "success".
                        if (sel == null || sel.length == 0) {
                            log.warn("No selectedInstructions provided for MovePackInstructionToBlock");
                            return Uni.createFrom().voidItem();
                        }
                        for (PackInstructionDTO dto : sel) {
                            // Each action wraps its own copy of the message, whose data map holds
                            // this instruction's id, so a later id cannot replace it.
                            UWEServerMessage instructionMessage = new UWEServerMessage();
                            UweServerMessagePropagation.populate(message, instructionMessage, PropagationPolicy.SET_IF_ABSENT);
                            // Copies every data entry, including the whole selectedInstructions
                            // list, before this instruction's id is added.
                            instructionMessage.getData().putAll(message.getData());
                            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(instructionMessage)
                                    .setFarmAction(FarmAction.MovePackInstructionToBlockAction);
                            // A DTO with a null id throws here; the catch turns that into a failed
                            // Uni, even though actions for earlier instructions have already been
                            // sent.
                            instructionMessage.getData().put("packInstructionId", dto.getId().toString());
                            farmUpdatePublisher.send(fia);
                        }
                        return Uni.createFrom().voidItem();
                    } catch (Exception e) {
                        return Uni.createFrom().failure(e);
                    }
                });
    }
}
