/*
 * Forwards a ResetStaffChecksums request for one staff member as a StaffUpdate action carrying the
 * parsed staffId. The handler replies "success" after publishing. A missing or malformed staffId
 * fails the message with code 500, and nothing is published.
 */
package za.co.seltavia.web.server.staff;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.StaffIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.StaffAction;

@NoArgsConstructor
@Log4j2
public class ResetStaffChecksumsListener extends DefaultWebServerListener {

    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @VertxEventDefinition("ResetStaffChecksums")
    public Uni<Void> handleResetStaffChecksums(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.info("🔔 Reset staff checksums event received for farm: {}", serverMessage.getFarmId());
        return process(serverMessage)
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed reset staff checksums event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process reset staff checksums event", err);
                    message.fail(500, "ResetStaffChecksums - " + err.getMessage());
                });
    }

    private Uni<Void> process(UWEServerMessage message) {
        try {
            // staffId is required here, unlike DeleteStaffListener, which also accepts a
            // selectedStaff collection and treats a bad single id as no id.
            Object idObj = message.getData().get("staffId");
            if (idObj == null) {
                throw new IllegalArgumentException("Missing staffId in message data");
            }
            // The toString result must be a UUID in standard text form, so a UUID object or its
            // string both work. Anything else throws IllegalArgumentException, which the catch
            // turns into a failed Uni before anything is published.
            UUID staffId = UUID.fromString(idObj.toString());

            StaffIdentifiableAction<?> sia = new StaffIdentifiableAction<>(message);
            sia.setStaffAction(StaffAction.ResetStaffChecksums);
            // The parsed UUID, not the raw data value, is stored on the action, so the id is a
            // UUID whatever form it arrived in.
            sia.addProperty("staffId", staffId);
            staffUpdatePublisher.publish(sia);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }
}
