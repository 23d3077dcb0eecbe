/*
 * Records a grader's checksum acknowledgement against a pack instruction and forwards the result
 * to "FarmUpdate". On a "SavePackInstructionSuccess" message the handler opens a reactive
 * transaction. Inside it, the helper resolves the enterprise, the GraderSystem system and token,
 * and the farm, then reads the acknowledgement and the original command from the message data. It
 * finds the pack instruction by the command's file index, adds the grader's checksum to it and
 * publishes a new message tagged SetPackInstructionChecksumsAction. The event is answered
 * "success" after the transaction completes, or failed with code 500.
 */
package za.co.seltavia.web.server.packinstructions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;
import za.co.uweassist.server.services.IFarmService;

@Log4j2
public class SavePackInstructionChecksumAcknowledgeListener extends DefaultWebServerListener {

    @Inject
    private IFarmService<?> farmService;

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("SavePackInstructionSuccess")
    public Uni<Void> handleSavePackInstructionSuccess(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.trace("📬 Pack instruction checksum acknowledgment received for farm: {}, packing shed: {}",
                  serverMessage.getFarmId(), serverMessage.getPackshedId());

        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Any failure in the lookup chain, including a missing pack instruction or a bad checksum,
        // makes the transaction's Uni fail. Hibernate Reactive then rolls the transaction back,
        // and the failure stage below reports the error.
        return sessionFactory.withTransaction(session ->
                processChecksumAcknowledgment(session, serverMessage)
        ).onItem().invoke(() -> {
            log.trace("✅ Successfully processed pack instruction checksum acknowledgment");
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process pack instruction checksum acknowledgment", err);
            message.fail(500, "SavePackInstructionSuccess - " + err.getMessage());
        });
    }

    private Uni<Void> processChecksumAcknowledgment(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing checksum acknowledgment with session: {}", session.hashCode());

        // Each lookup is nested inside the previous chain, so the enterprise, system and token are
        // resolved in order on the same session before the farm is loaded.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), null)
                                        .chain(farm -> {
                                            var packingShed = farm.getPackingShed(message.getPackshedId());

                                            // A missing entry leaves null and the next dereference
                                            // throws, while a value of another type throws
                                            // ClassCastException; either way the chain fails.
                                            var ack = (SavePackInstructionSingleCommandAcknowledge) message.getData().get("message");
                                            var tx = (SavePackInstructionSingleCommand) message.getData().get("originatingMessage");

                                            // The instruction is looked up by the file index taken
                                            // from the originating command, not from the
                                            // acknowledgement.
                                            var pi = farm.getPackInstruction(tx.getFileIndex());
                                            if (pi == null) {
                                                log.error("❌ Pack instruction not found for file index: {}", tx.getFileIndex());
                                                return Uni.createFrom().failure(new RuntimeException("Pack instruction not found"));
                                            }

                                            // Create the message with data
                                            var uweServerMessage = new UWEServerMessage();
                                            // The outgoing message starts empty and is filled from
                                            // the incoming one under the SET_IF_ABSENT policy
                                            // before the checksum fields are added.
                                            UweServerMessagePropagation.populate(message, uweServerMessage,
                                                PropagationPolicy.SET_IF_ABSENT);

                                            log.debug("🔧 Adding checksum for grader {} with value: {}",
                                                ack.getGraderNumber(), ack.getContentString2());
                                            // The checksum arrives as text in contentString2 and
                                            // is parsed as an integer, so "4821" is stored as
                                            // 4821. Text that is not a decimal integer throws
                                            // NumberFormatException and fails the transaction.
                                            pi.addGraderChecksum(ack.getGraderNumber(),
                                                Integer.valueOf(ack.getContentString2()));

                                            pi.getMissingGraderInformation(packingShed);

                                            // The forwarded receivedChecksum is the original
                                            // string, while the value stored on the instruction is
                                            // the parsed integer.
                                            uweServerMessage.getData().put("packInstructionId", pi.getId());
                                            uweServerMessage.getData().put("receivedChecksum", ack.getContentString2());
                                            uweServerMessage.getData().put("graderNumber", ack.getGraderNumber());

                                            // Create FarmIdentifiableAction and publish to FarmUpdate address
                                            var fia = new FarmIdentifiableAction<>(uweServerMessage);
                                            fia.setFarmAction(FarmAction.SetPackInstructionChecksumsAction);
                                            farmUpdatePublisher.publish(fia);

                                            log.trace("✅ Successfully processed checksum acknowledgment for pack instruction: {}, grader: {}",
                                                pi.getId(), ack.getGraderNumber());

                                            return Uni.createFrom().voidItem();
                                        }))));
    }
}
