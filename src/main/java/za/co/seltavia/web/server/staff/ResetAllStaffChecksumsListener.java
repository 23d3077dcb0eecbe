/*
 * Forwards a ResetAllStaffChecksums request as a single StaffUpdate action with no staff id. It
 * replies "success" once the action is published, or fails the message with code 500 if building
 * or publishing throws.
 */
package za.co.seltavia.web.server.staff;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.StaffIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.StaffAction;

@NoArgsConstructor
@Log4j2
public class ResetAllStaffChecksumsListener extends DefaultWebServerListener {

    /**
     * Same StaffUpdate channel the other staff listeners use; the action type set in process
     * distinguishes this request.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @VertxEventDefinition("ResetAllStaffChecksums")
    public Uni<Void> handle(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.info("🔔 Reset ALL staff checksums event received for farm: {}", serverMessage.getFarmId());
        return process(serverMessage)
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed ResetAllStaffChecksums event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process ResetAllStaffChecksums event", err);
                    message.fail(500, "ResetAllStaffChecksums - " + err.getMessage());
                });
    }

    /**
     * The try turns a synchronous exception from building or publishing into a failed Uni, so the
     * handler's failure branch replies with 500.
     */
    private Uni<Void> process(UWEServerMessage message) {
        try {
            // No staffId property is added; the action type alone identifies the request.
            var sia = new StaffIdentifiableAction<>(message);
            sia.setStaffAction(StaffAction.ResetAllStaffChecksums);
            staffUpdatePublisher.publish(sia);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }
}
