/*
 * Turns a DeleteStaff request into one StaffUpdate action per staff id. extractStaffIds reads the
 * ids from the message data, preferring a selectedStaff collection and falling back to a single
 * staffId. tryExtractId parses each collection element. process publishes the actions, and the
 * handler replies "success" or fails the message with 500.
 */
package za.co.seltavia.web.server.staff;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.StaffIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.StaffAction;

/**
 * Listener for DeleteStaff events.
 * Expects staff IDs either in data.selectedStaff (collection) or data.staffId (single id) and publishes one delete action per id via StaffUpdate.
 */
@NoArgsConstructor
@Log4j2
public class DeleteStaffListener extends DefaultWebServerListener {

    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @VertxEventDefinition("DeleteStaff")
    public Uni<Void> handle(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.info("🔔 DeleteStaff event received for farm: {}", serverMessage.getFarmId());
        return process(serverMessage)
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed DeleteStaff event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process DeleteStaff event", err);
                    message.fail(500, "DeleteStaff - " + err.getMessage());
                });
    }

    /**
     * Any exception, including the no-ids case, becomes a failed Uni, so the handler replies 500
     * instead of throwing.
     */
    private Uni<Void> process(UWEServerMessage message) {
        try {
            List<UUID> staffIds = extractStaffIds(message);
            if (staffIds.isEmpty()) {
                throw new IllegalArgumentException("No staff IDs provided for deletion");
            }

            // Publish one action per staff id
            for (UUID staffId : staffIds) {
                // Each id gets its own action built from the same message. Ids are not
                // de-duplicated, so a repeated id is published twice. An exception partway through
                // leaves the earlier actions already published.
                StaffIdentifiableAction<?> sia = new StaffIdentifiableAction<>(message);
                sia.setStaffAction(StaffAction.DeleteStaff);
                sia.addProperty("staffId", staffId);
                staffUpdatePublisher.publish(sia);
                log.debug("📤 Published DeleteStaff for staffId={}", staffId);
            }
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * When selectedStaff is a collection, staffId is never read, even if that collection is empty
     * or all its elements fail to parse. Unparseable elements are dropped silently; for example, a
     * list holding a map with a valid "id", the string "x" and null yields one id.
     */
    private static List<UUID> extractStaffIds(UWEServerMessage message) {
        List<UUID> out = new ArrayList<>();
        // Priority 1: selectedStaff collection
        Object selected = message.getData().get("selectedStaff");
        if (selected instanceof Collection<?> col) {
            for (Object o : col) {
                UUID id = tryExtractId(o);
                if (id != null) out.add(id);
            }
        } else {
            // Priority 2: single staffId
            Object single = message.getData().get("staffId");
            if (single != null) {
                try {
                    // An unparseable single staffId is ignored, which leaves the list empty, so
                    // process fails with "No staff IDs provided for deletion".
                    out.add(UUID.fromString(String.valueOf(single)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    /**
     * Accepts a map with "id" or "staffId", or any value whose string form is a UUID, and returns
     * null for anything else.
     */
    private static UUID tryExtractId(Object element) {
        if (element == null) return null;
        if (element instanceof Map<?, ?> m) {
            Object id = m.get("id");
            // "staffId" is tried only when "id" is absent or null; a present but unparseable "id"
            // returns null without trying "staffId".
            if (id == null) {
                Object sid = m.get("staffId");
                if (sid != null) {
                    try { return UUID.fromString(String.valueOf(sid)); } catch (Exception ignored) { return null; }
                }
                return null;
            }
            try { return UUID.fromString(String.valueOf(id)); } catch (Exception ignored) { return null; }
        }
        try {
            return UUID.fromString(String.valueOf(element));
        } catch (Exception ignored) {
            return null;
        }
    }
}
