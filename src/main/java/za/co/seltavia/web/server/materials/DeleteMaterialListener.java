/*
 * Handles the DeleteMaterial event without opening a database session. It collects the distinct
 * material ids from the selected DTOs and publishes one DeleteMaterial farm action per id on the
 * FarmUpdate address, each action wrapping the incoming message itself. The caller gets "success"
 * once all actions are handed over, or straight away when no ids were given.
 */
package za.co.seltavia.web.server.materials;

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
import za.co.uweassist.web.dto.MaterialDTO;

@Log4j2
public class DeleteMaterialListener extends DefaultWebServerListener {



    /**
     * Publisher for FarmUpdate; the deletions themselves are carried out by whatever consumes
     * these actions.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("DeleteMaterial")
    public Uni<Void> handleDeleteMaterial(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd14 Received delete material event");
        return processDeleteMaterialEvent(message.body())
                .onItem().invoke(() -> {
                    log.info("\u2705 Successfully processed delete material event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process delete material event", err);
                    message.fail(500, "DeleteMaterial - " +err.getMessage());
                });
    }

    @SuppressWarnings("unchecked")
    private Uni<Void> processDeleteMaterialEvent(UWEServerMessage message)
    {
        MaterialDTO[] selectedObj = (MaterialDTO[]) message.getData().get("selectedMaterials");
        java.util.List<String> materialIds = new java.util.ArrayList<>();
        // Ids are deduplicated in first-seen order with List.contains, so selecting the same
        // material twice publishes one action.
        for(MaterialDTO materialDTO : selectedObj)
        {
            if(!materialIds.contains(materialDTO.getId()))
            {
                materialIds.add(materialDTO.getId());
            }
        }

        // An empty selection is not an error: it logs a warning and still replies success.
        if(materialIds.isEmpty()) {
            log.warn("\u26a0\ufe0f No material IDs provided for deletion");
            return Uni.createFrom().voidItem();
        }

        // Publish a FarmAction per materialId
        for (String idStr : materialIds) {
            // Include materialId in the action payload so downstream can identify the material
            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message)
                    .setFarmAction(FarmAction.DeleteMaterial);
            message.getData().put("materialId", idStr);

            // The publish result is not awaited, so the success reply means only that every action
            // was handed to the publisher, not that any material was deleted.
            farmUpdatePublisher.publish(fia);
            log.debug("\u2705 Queued delete for materialId={}", idStr);
        }
        return Uni.createFrom().voidItem();
    }
}
