/*
 * Handles the CreateMaterial event by decoding a Base64 image from the message. It re-encodes the
 * image as a small JPEG, lowering quality and size until its grader hex form is at most 5000
 * characters, and computes a checksum over that hex. Inside one transaction it loads the farm,
 * skips a checksum already present in the Default Category, picks a material number, creates the
 * material and then its image record with the image bytes. The number is the smallest deleted
 * number that no active material holds, or else the smallest unused one, and is then raised above
 * the per-farm highest number kept in memory. Once both records exist, a FarmUpdate action
 * announcing the new image is published and the caller gets "success".
 */
package za.co.seltavia.web.server.materials;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;
import za.co.uweassist.server.services.IMaterialsService;

/**
 * Singleton, and the worker pool has size 1, so creations run one at a time and the in-memory
 * highest numbers per farm are shared across every request.
 */
@Singleton
@Log4j2
public class CreateMaterialListener extends DefaultWebServerListener
{
    /**
     * Highest material number handed out since start, per farm; it keeps a new number from
     * repeating one given earlier, even before the earlier one is visible in the farm data.
     */
    private final Map<UUID, Integer> lastHighestNumbers = new HashMap<>();

    /**
     * Publisher for the FarmUpdate address; the AddMaterialImage action goes out through it only
     * after the image record has been created.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * The worker options run this handler on a dedicated single-thread worker pool, off the event
     * loop, so the blocking ImageIO encoding below does not stall it.
     */
    @VertxEventDefinition(value="CreateMaterial", options = @VertxEventOptions(workerPoolSize = 1, worker = true, workerPool = "create-material-pool"))
    public Uni<Void> handleCreateMaterial(Message<UWEServerMessage> message)
    {
        log.trace("\ud83d\udd14 Received create material event");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    return processCreateMaterialEvent(session, message.body());
                })

                .onItem().invoke(() -> {
                    log.trace("\u2705 Successfully processed create material event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process create material event", err);
                    message.fail(500, "CreateMaterial - " +err.getMessage());
                });
    }

    @SuppressWarnings("unchecked")
    private Uni<Void> processCreateMaterialEvent(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("\ud83d\udccb Processing create material event with session: {}", session.hashCode());
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // The enterprise, the GraderSystem system and its token are looked up in that order, each
        // chained on the previous one; the system and token are then passed to the farm lookup and
        // to both create calls.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> {
                                    return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                            .onItem().transformToUni(farm -> {
                                                try
                                                {
                                                    // fileName and data must both be present: a missing
                                                    // key throws on toString and invalid Base64 throws
                                                    // on decode, and the catch at the end of this block
                                                    // turns either into a failed event.
                                                    String filename = message.getData().get("fileName").toString();
                                                    String content64 = message.getData().get("data").toString();
                                                    byte[] data = Base64.getDecoder().decode(content64);
                                                    IMaterialsService<?> materialsService = IGuiceContext.get(IMaterialsService.class);

                                                    String hexString = materialsService.toGraderHex(data);

                                                    // This checksum covers the original image; it is
                                                    // replaced below whenever re-encoding yields bytes,
                                                    // so in that case the duplicate check and the stored
                                                    // checksum both use the re-encoded image.
                                                    Integer checksum = new MaterialImage<>().processImageForChecksum(hexString.getBytes(StandardCharsets.UTF_8));
                                                    // Compress and resize image as needed
                                                    try {
                                                        byte[] originalData = data;
                                                        // The limit applies to the length of the grader hex
                                                        // text, not to the raw byte count.
                                                        int maxHexLen = 5000;
                                                        // ensureUnderHexThreshold returns null only when
                                                        // ImageIO cannot decode the bytes or no JPEG writer
                                                        // exists, so any decodable image is replaced by its
                                                        // re-encoded square JPEG of 150 pixels or less, even
                                                        // when the original was already small.
                                                        byte[] compressed = ensureUnderHexThreshold(materialsService, originalData, maxHexLen);
                                                        if (compressed != null) {
                                                            data = compressed;
                                                            hexString = materialsService.toGraderHex(data);
                                                            checksum = new MaterialImage<>().processImageForChecksum(hexString.getBytes(StandardCharsets.UTF_8));
                                                        }
                                                    } catch (Exception ex) {
                                                        // On any exception the original bytes and the
                                                        // checksum computed above are kept.
                                                        log.warn("Image compression/resize attempt failed, proceeding with original image: {}", ex.getMessage());
                                                    }


                                                    // Determine correct category for this material.
                                                    // All materials are assigned to the default category.
                                                    MaterialCategory materialCategory = farm.getMaterialCategory("Default Category");
                                                    // A farm without a category named Default Category
                                                    // fails the event with an IllegalStateException and
                                                    // a 500 reply before anything is created.
                                                    if (materialCategory == null) {
                                                        log.error("\u274c Default material category not found for farm: {}", farm.getName());
                                                        return Uni.createFrom().failure(new IllegalStateException(
                                                                "Cannot find default material category for farm: " + farm.getName()));
                                                    }

                                                    // Prevent duplicate materials with same checksum
                                                    for(Material<?> material : materialCategory.getMaterials())
                                                    {
                                                        // Only the Default Category is searched. A match
                                                        // ends the event with the same success reply a
                                                        // created material gets, so the reply alone does not
                                                        // tell a skipped duplicate from a new material.
                                                        if(null != material.imageChecksum() && material.imageChecksum().equals(checksum))
                                                        {
                                                            log.warn("[SKIP DUPLICATE] Material with same checksum already exists - filename={}, checksum={}",
                                                                    filename, checksum);
                                                            return Uni.createFrom().voidItem();
                                                        }
                                                    }

                                                    // Create Material object
                                                    Material<?> material = new Material<>();
                                                    material.setCategory(materialCategory);

                                                    Pattern p = Pattern.compile("[a-zA-Z_-]*(\\d+).*");
                                                    p.matcher(filename);

                                                    // Determine material number
                                                    int number = 0;

                                                    Set<MaterialCategory> materialCategories = farm.getMaterialCategories();
                                                    int highestFileNumber = 1;

                                                    categoryLoop:
                                                    for (MaterialCategory category : materialCategories)
                                                    {
                                                        if(category.getMaterials().size() == 1) {
                                                            number = 1;
                                                            continue;
                                                        }

                                                        for(Material<?> entry : category.getMaterials())
                                                        {
                                                            if(entry.getImages() == null || entry.getImages().getImageNumber() == null || entry.getImages().isDeleted())
                                                                continue;
                                                            if(entry.getImages().getImageNumber() == highestFileNumber + 2)
                                                            {
                                                                break categoryLoop;
                                                            }

                                                            if(entry.getImages().getImageNumber() >= highestFileNumber) {
                                                                highestFileNumber = entry.getImages().getImageNumber();
                                                            }
                                                        }
                                                    }
                                                    if(number != 1)
                                                        number = highestFileNumber + 1;

                                                    // Numbering strategy:
                                                    // 1. Prefer reusing deleted/inactive material numbers first
                                                    // 2. Otherwise use the next smallest unused number
                                                    Set<Integer> activeUsed = new HashSet<>();
                                                    Set<Integer> deletedAvailable = new HashSet<>();

                                                    // Every numbered image in every category is sorted
                                                    // into active or deleted; materials without an image
                                                    // or without a number are ignored.
                                                    for (MaterialCategory cat : farm.getMaterialCategories())
                                                    {
                                                        for (Material<?> m2 : cat.getMaterials())
                                                        {
                                                            if (m2.getImages() == null) continue;
                                                            Integer num = m2.getImages().getImageNumber();
                                                            if (num == null) continue;
                                                            if (m2.getImages().isDeleted())
                                                            {
                                                                deletedAvailable.add(num);
                                                            }
                                                            else
                                                            {
                                                                activeUsed.add(num);
                                                            }
                                                        }
                                                    }

                                                    int chosen;
                                                    // A number that is deleted on one material but
                                                    // active on another counts as used: deleted {3, 5}
                                                    // with active {1, 2, 5} leaves {3}, so 3 is chosen.
                                                    deletedAvailable.removeAll(activeUsed);
                                                    if (!deletedAvailable.isEmpty())
                                                    {
                                                        // The smallest deleted number that no active material
                                                        // carries is reused. The check against
                                                        // lastHighestNumber below can still move it upward.
                                                        chosen = java.util.Collections.min(deletedAvailable);
                                                        log.debug("\ud83d\udccb Reusing deleted material number: {}", chosen);
                                                    }
                                                    else
                                                    {
                                                        // Find smallest positive integer not currently used by any active materials
                                                        chosen = 1;
                                                        // With active numbers {1, 2, 4} and nothing deleted
                                                        // this stops at 3; with no active numbers it yields
                                                        // 1.
                                                        while (activeUsed.contains(chosen)) {
                                                            chosen++;
                                                        }
                                                        log.debug("\ud83d\udccb Using next smallest available material number: {}", chosen);
                                                    }

                                                    number = chosen;

                                                    // Keeps numbers strictly rising within this farm since
                                                    // start: if lastHighestNumber is 5 and the chosen
                                                    // number is 3, the material gets 6. The result is that
                                                    // reuse of freed numbers only happens for numbers above
                                                    // anything already issued to the farm since start. A
                                                    // number an active material holds is stepped over the
                                                    // same way.
                                                    int lastHighestNumber = lastHighestNumbers.getOrDefault(farm.getId(), 0);
                                                    // Example: a stored value of 4 and a chosen 3 give
                                                    // number 5, and if 5 is active the loop moves on to
                                                    // 6, which is stored. A stored value of 2 and a
                                                    // chosen 3 keep 3 and store 3.
                                                    if(lastHighestNumber >= number)
                                                        number = ++lastHighestNumber;
                                                    else
                                                        lastHighestNumber = number;
                                                    // chosen is never an active number, so this loop
                                                    // only advances after the first branch above has
                                                    // raised the number.
                                                    while (activeUsed.contains(number))
                                                        number = ++lastHighestNumber;
                                                    // The stored value is written before the database
                                                    // calls run, so a later failure in this event still
                                                    // leaves it raised for the next request on this
                                                    // farm.
                                                    lastHighestNumbers.put(farm.getId(), lastHighestNumber);

                                                    final int finalNumber = number;
                                                    final byte[] imageDataFinal = data;
                                                    final Integer checksumFinal = checksum;

                                                    // The default-locale NumberFormat pads to two
                                                    // digits, so 7 gives Material 07, and larger numbers
                                                    // may get the locale's grouping separator; the code
                                                    // is the plain number, 7.
                                                    NumberFormat nf2 = NumberFormat.getInstance();
                                                    nf2.setMinimumIntegerDigits(2);
                                                    material.setName("Material " + nf2.format(finalNumber));
                                                    material.setDescription("Material " + nf2.format(finalNumber));
                                                    material.setCode("" + finalNumber);

                                                    // Create the material and image in the database
                                                    return materialsService.createMaterial(session,
                                                                    farm.getName(), farm,
                                                                    materialCategory.getName(), materialCategory,
                                                                    material.getName(), material,
                                                                    system, identityToken)
                                                            .chain(createdMaterial -> {
                                                                // The created material is written into the incoming
                                                                // message's data map as well.
                                                                message.getData().put("material", createdMaterial);
                                                                log.trace("\u2705 Created material: {}", createdMaterial.getName());

                                                                // Create MaterialImage
                                                                MaterialImage<?> materialImage = new MaterialImage<>();
                                                                materialImage.setFileName(filename);
                                                                materialImage.setImageNumber(finalNumber);
                                                                materialImage.setChecksum(checksumFinal);
                                                                materialImage.setChecksumTimestamp(java.time.LocalDateTime.now());
                                                                materialImage.setDeleted(false);
                                                                materialImage.setFileType("jpg");
                                                                materialImage.setExtension("jpg");
                                                                materialImage.setSelected(false);
                                                                
                                                                return materialsService.createMaterialImage(session,
                                                                                farm.getName(), farm,
                                                                                materialCategory.getName(),
                                                                                createdMaterial.getName(), createdMaterial,
                                                                                finalNumber, materialImage,
                                                                                imageDataFinal, system, identityToken)
                                                                        .chain(createdImage -> {
                                                                            log.trace("\u2705 Created material image for material: {}", createdMaterial.getName());

                                                                            // Update the material with the created image
                                                                            createdMaterial.setImages(createdImage);

                                                                            // Notify listeners with a child UWEServerMessage
                                                                            UWEServerMessage ms = new UWEServerMessage();
                                                                            // The child message copies fields from the incoming
                                                                            // message under SET_IF_ABSENT, then the material and
                                                                            // category name are put into its data explicitly.
                                                                            UweServerMessagePropagation.populate(
                                                                                    message, ms, PropagationPolicy.SET_IF_ABSENT);
                                                                            ms.getData().put("material", createdMaterial);
                                                                            ms.getData().put("materialCategoryName", materialCategory.getName());
                                                                            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(ms)

                                                                                    .setFarmAction(FarmAction.AddMaterialImage);
                                                                            fia.addProperty("material", createdMaterial);
                                                                            fia.addProperty("materialCategoryName", materialCategory.getName());

                                                                            // The publish result is not awaited; the event
                                                                            // completes as soon as the action is handed to the
                                                                            // publisher.
                                                                            farmUpdatePublisher.publish(fia);
                                                                            log.trace("\u2705 Published farm update for material: {}", createdMaterial.getName());
                                                                            return Uni.createFrom().voidItem();
                                                                        });
                                                            });
                                                }
                                                catch (Exception e)
                                                {
                                                    // Only exceptions thrown while building the chain
                                                    // are caught here; failures of the create calls
                                                    // arrive as failed Unis and reach the handler's
                                                    // failure callback directly.
                                                    log.error("\u274c Error creating material", e);
                                                    return Uni.createFrom().failure(e);
                                                }
                                            });
                                })));
    }

    // === Image compression utilities ===
    public byte[] ensureUnderHexThreshold(IMaterialsService<?> materialsService, byte[] originalData, int maxHexLen) throws Exception {
        // Returns the first JPEG whose grader hex length is within maxHexLen. If none fits, it
        // returns the last attempt made, and it returns null only when the input cannot be decoded
        // or no attempt produced bytes.
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(originalData));
        if (src == null) return null;
        byte[] best = null;
        // First attempt: quality sweep at 150x150 (preserve aspect via fit)
        BufferedImage baseContent = resizeToFit(src, 150, 150);
        // Example: a 300 by 150 source scales by 0.5 to 150 by 75 and is centred on a white 150 by
        // 150 canvas with bands of 37 and 38 rows.
        BufferedImage basePadded = padToCanvas(baseContent, 150, 150);
        // Quality falls in 0.05 steps from 0.9 towards 0.5 at the full 150 pixel size before any
        // smaller size is tried.
        for (float q = 0.9f; q >= 0.5f; q -= 0.05f) {
            byte[] attempt = compressJpeg(basePadded, q);
            if (attempt == null) continue;
            int hexLen = materialsService.toGraderHex(attempt).length();
            best = attempt;
            if (hexLen <= maxHexLen) {
                return attempt;
            }
        }
        // Second attempt: progressively downscale then sweep
        int[] moreScales = new int[]{128, 112, 96, 80, 72, 64};
        for (int max : moreScales) {
            // Each smaller size is resized from the unpadded 150 pixel content, not from the
            // previous step, and padded to a square of that size; this sweep goes lower, from 0.85
            // towards 0.35.
            BufferedImage stepContent = resizeToFit(baseContent, max, max);
            BufferedImage stepPadded = padToCanvas(stepContent, max, max);
            for (float q = 0.85f; q >= 0.35f; q -= 0.05f) {
                byte[] attempt = compressJpeg(stepPadded, q);
                if (attempt == null) continue;
                int hexLen = materialsService.toGraderHex(attempt).length();
                best = attempt;
                if (hexLen <= maxHexLen) {
                    return attempt;
                }
            }
        }
        return best; // last attempt (may still exceed max)
    }

    private byte[] compressJpeg(BufferedImage image, float quality) throws Exception {
        // The first registered JPEG writer is used; a null result tells the callers to skip this
        // attempt.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) return null;
        ImageWriter writer = writers.next();
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(baos)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality is set only when the writer supports compression, and is clamped to the
            // range 0 to 1.
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(Math.max(0.0f, Math.min(1.0f, quality)));
            }
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
            return baos.toByteArray();
        }
    }

    private BufferedImage resizeToFit(BufferedImage src, int maxWidth, int maxHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Taking the smaller ratio keeps the aspect ratio: 400 by 200 into 150 by 150 gives
        // min(0.375, 0.75) = 0.375, so the result is 150 by 75.
        float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
        // An image already within bounds is returned as is, alpha channel included; padToCanvas
        // then draws it onto an opaque canvas.
        if (scale >= 1.0f) return src; // already within bounds
        // Math.max keeps each side at least one pixel for very thin images.
        int newW = Math.max(1, Math.round(w * scale));
        int newH = Math.max(1, Math.round(h * scale));
        // Drawing onto an RGB image with no alpha drops transparency, which JPEG output needs;
        // transparent parts are drawn on white.
        BufferedImage dst = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = dst.createGraphics();
        try {
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(src, 0, 0, newW, newH, Color.WHITE, null);
        } finally {
            g.dispose();
        }
        return dst;
    }

    private BufferedImage padToCanvas(BufferedImage src, int targetW, int targetH) {
        // The source is reused only when it already has the target size and no alpha; otherwise it
        // is centred on a new white RGB canvas, so transparent areas end up white.
        if (src.getWidth() == targetW && src.getHeight() == targetH && !src.getColorModel().hasAlpha()) return src;
        BufferedImage canvas = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g2 = canvas.createGraphics();
        try {
            // Fill with white background
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, targetW, targetH);
            // Integer division puts an odd leftover pixel on the bottom or right side.
            int x = (targetW - src.getWidth()) / 2;
            int y = (targetH - src.getHeight()) / 2;
            g2.drawImage(src, x, y, null);
        } finally {
            g2.dispose();
        }
        return canvas;
    }

}
