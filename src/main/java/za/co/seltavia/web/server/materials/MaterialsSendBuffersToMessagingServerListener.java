/*
 * Turns the images of a farm's materials into text buffers and publishes one event-bus message per
 * image on the "ReceiveImageBufferFile" channel. The handler wraps the work in a Hibernate
 * Reactive transaction and replies "success" or fails with 500. Processing first resolves the farm
 * id, falling back to the system farm id, and loads the farm. It then builds one sequential Uni
 * chain: for each material with a nonzero image number it reads the resource item and its bytes,
 * converts them to grader hex and buffer lines, Base64-encodes the joined lines and publishes a
 * copy of the incoming message carrying them. A failing material is logged and skipped, so the
 * rest still run.
 */
package za.co.seltavia.web.server.materials;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;
import za.co.uweassist.server.services.IMaterialsService;

/**
 * Relies on the inherited farmService and getSystemFarmId; its only state of its own is the
 * injected publisher below.
 */
@Log4j2
/**
 * Sends Material Buffers to the messaging server
 */
public class MaterialsSendBuffersToMessagingServerListener
        extends DefaultWebServerListener {

    /**
     * Target channel for the per-image buffer messages. One publish happens for each material
     * whose image bytes were read and converted without error.
     */
    @Inject
    @Named("ReceiveImageBufferFile")
    private VertxEventPublisher<UWEServerMessage> receiveImageBufferFilePublisher;

    /**
     * The whole processing runs inside withTransaction, so "success" is sent only after every
     * material's step has finished and the transaction has committed. A failed Uni, such as the
     * one for a missing farm, rolls back and answers with code 500 and the error text.
     */
    @VertxEventDefinition("MaterialsSendBuffersToMessagingServer")
    public Uni<Void> handleMaterialsSendBuffersToMessagingServer(Message<UWEServerMessage> message) {
        log.trace("🔔 Received materials send buffers to messaging server event");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> processMaterialsSendBuffersEvent(session, message.body()))
            .onItem().invoke(() -> {
                log.trace("✅ Successfully processed materials send buffers event");
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("❌ Failed to process materials send buffers event", err);
                message.fail(500, "MaterialsSendBuffersToMessagingServer - " + err.getMessage());
            });
    }

    private Uni<Void> processMaterialsSendBuffersEvent(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing materials send buffers event with session: {}", session.hashCode());
        
        // Resolve farm ID if missing
        if (message.getFarmId() == null) {
            // When the message carries no farm id, the system farm id is used. If that is also
            // null, the step ends with an empty item, so the sender still receives "success"
            // although nothing was published.
            var fallbackFarmId = getSystemFarmId();
            if (fallbackFarmId == null) {
                log.error("❌ Farm ID is null and no system farm ID is available; skipping materials send buffers processing");
                return Uni.createFrom().voidItem();
            }
            log.warn("⚠️ Farm ID in message is null; falling back to system farm ID: {}", fallbackFarmId);
            // Writes the resolved id back into the incoming message, which later serves as the
            // template copied into every per-material message.
            message.setFarmId(fallbackFarmId);
        }
        
        // The cast passes a null array for the varargs parameter rather than an array holding one
        // null element.
        return farmService.getFarm(session, message.getFarmId(), null, (UUID[]) null)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        // A missing farm becomes a failed Uni, which reaches the handler's
                        // onFailure and rolls the transaction back.
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
                    }
                    
                    try {
                        List<Material> materials = farm.getAllMaterials();
                        log.trace("📋 Found {} materials for farm: {}", materials.size(), farm.getId());
                        
                        // Process each material's image and send to the message queue
                        message.setSuccess(true);
                        // The incoming message gets a fresh data map here. Each outgoing message
                        // copies it below, so the keys put for one material never reach this map
                        // or the other materials' messages.
                        message.setData(new HashMap<>());
                        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
                        IMaterialsService<?> materialsService = IGuiceContext.get(IMaterialsService.class);
                        
                        // Starting from a completed Uni, each loop pass appends one step with
                        // chain, so materials run strictly one after another on the shared
                        // session, which Hibernate Reactive does not allow to be used
                        // concurrently. Nothing runs until the returned Uni is subscribed to.
                        Uni<Void> chainedResult = Uni.createFrom().voidItem();
                        
                        for (Material<?> material : materials) {
                            // Materials whose image number is 0 are left out of the chain
                            // entirely.
                            if (material.getImages().getImageNumber() == 0) {
                                continue;
                            }
                            
                            Material<?> finalMaterial = material;
                            chainedResult = chainedResult.chain(v -> {
                                log.trace("📋 Processing material: {}", finalMaterial.getName());
                                return finalMaterial.getImages()
                                .getResourceItem(session)
                                .chain(ri -> {
                                    if (ri == null) {
                                        log.warn("⚠️ Resource item is null for material: {}", finalMaterial.getName());
                                        return Uni.createFrom().voidItem();
                                    }
                                    
                                    return ri.getData(session)
                                    .chain(imageBytes -> {
                                        if (imageBytes == null || imageBytes.length == 0) {
                                            log.warn("⚠️ Image data is empty for material: {}", finalMaterial.getName());
                                            return Uni.createFrom().voidItem();
                                        }
                                        
                                        try {
                                            var hexString = materialsService.toGraderHex(imageBytes);
                                            // Sums the UTF-16 code of every hex character into an
                                            // int, used only for the trace log; for the hex "1F"
                                            // that is 49 + 70 = 119.
                                            int chk = 0;
                                            for (char c : hexString.toCharArray()) {
                                                chk += c;
                                            }
                                            log.trace("🔢 Checksum for image {} is {}", finalMaterial.getImages().getImageNumber(), chk);
                                            // The buffer lines built from the hex are joined with
                                            // newlines, and the UTF-8 bytes of the result are
                                            // Base64-encoded. imageData therefore holds the buffer
                                            // text, not the raw image.
                                            var bufferLines = materialsService.getBufferLines(hexString);
                                            var outputBuffer = String.join("\n", bufferLines);
                                            var b64 = Base64.getEncoder().encodeToString(outputBuffer.getBytes(StandardCharsets.UTF_8));
                                            
                                            var materialMessage = new UWEServerMessage();
                                            // Fields of the incoming message are copied into the
                                            // new one under SET_IF_ABSENT. Success, data and farm
                                            // id are then set explicitly, so those three come from
                                            // this code whatever populate copied.
                                            UweServerMessagePropagation.populate(message, materialMessage, PropagationPolicy.SET_IF_ABSENT);
                                            materialMessage.setSuccess(true);
                                            materialMessage.setData(new HashMap<>(message.getData()));
                                            // Taken from the loaded farm rather than from the
                                            // message.
                                            materialMessage.setFarmId(farm.getId());
                                            materialMessage.getData().put("imageData", b64);
                                            materialMessage.getData().put("hex", hexString);
                                            
                                            var extension = FilenameUtils.getExtension(finalMaterial.getImages().getFileName());
                                            materialMessage.getData().put("materialNumber", finalMaterial.getImages().getImageNumber());
                                            // The file name is the image id plus the stored file's
                                            // extension. An id of 42 with stored name "logo.png"
                                            // gives "42.png"; a stored name without a dot gives
                                            // "42." because getExtension returns an empty string.
                                            materialMessage.getData().put("fileName", finalMaterial.getImages().getId() + "." + extension);
                                            
                                            // The step completes right after publish is called;
                                            // nothing here waits for the channel's consumer.
                                            receiveImageBufferFilePublisher.publish(materialMessage);
                                            log.trace("✅ Published buffer for material: {}", finalMaterial.getImages().getImageNumber());
                                            
                                            return Uni.createFrom().voidItem();
                                        } catch (Exception e) {
                                            log.error("❌ Error processing image for material: {}", finalMaterial.getImages().getImageNumber(), e);
                                            return Uni.createFrom().voidItem();
                                        }
                                    });
                                })
                                .onFailure().recoverWithItem(() -> {
                                    log.error("❌ Error processing resource item for material: {}", finalMaterial.getName());
                                    return null;
                                });
                            });
                        }
                        
                        // Completes after the last material's step, or at once when no material
                        // was added to the chain.
                        return chainedResult
                                .onItem().invoke(() -> log.trace("✅ Completed processing all materials"));
                        
                    } catch (Exception e) {
                        // This catch covers only building the chain, for example reading the
                        // materials list or meeting a null image set at the image-number check.
                        // Errors raised while the chain runs are handled inside it; this failed
                        // Uni rolls the transaction back and leads to a 500 reply.
                        log.error("❌ Error processing materials", e);
                        return Uni.createFrom().failure(e);
                    }
                });
    }
}
