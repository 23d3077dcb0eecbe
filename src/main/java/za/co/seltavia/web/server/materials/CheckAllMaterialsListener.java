/*
 * Handles the CheckAllMaterials event bus message by loading the farm in a reactive transaction.
 * For each selected farm material with a non-deleted, non-zero-numbered image, it builds one
 * file-verification message per enabled grader whose server has a connection. Messages are grouped
 * by the server's COM port, and each port gets a timing config taken from the server properties or
 * from fixed defaults. The per-port configs are registered with the shared multi-port sender
 * first, then all groups are enqueued together in one call. The caller gets "success" once
 * enqueueing returns, or a 500 failure carrying the error text.
 */
package za.co.seltavia.web.server.materials;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.VerifyFileInformation;
import za.co.uweassist.web.dto.MaterialDTO;

@Log4j2
public class CheckAllMaterialsListener extends DefaultWebServerListener
{
    /**
     * Consumer of the CheckAllMaterials address; the reply or the failure is sent from the item or
     * failure callback of the returned Uni, so the sender hears back only after the whole
     * transaction has finished.
     */
    @VertxEventDefinition("CheckAllMaterials")
    public Uni<Void> handleCheckAllMaterials(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd14 Received check all materials event");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // All farm loading runs inside one session and transaction, so an exception anywhere in
        // processing surfaces here as a failure and becomes a 500 reply rather than a success.
        return sessionFactory.withTransaction(session -> {
                    return processCheckAllMaterialsEvent(session, message.body());
                })
                .onItem().invoke(() -> {
                    log.info("\u2705 Successfully processed check all materials event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process check all materials event", err);
                    message.fail(500, "CheckAllMaterials - " + err.getMessage());
                });
    }

    @SuppressWarnings("unchecked")
    private Uni<Void> processCheckAllMaterialsEvent(Mutiny.Session session, UWEServerMessage serverMessage)
    {
        log.debug("\ud83d\udccb Processing check all materials event with session: {}", session.hashCode());
        
        // The cast passes a null array to the varargs parameter rather than an array holding one
        // null element.
        return farmService.getFarm(session, serverMessage.getFarmId(), null, (UUID[]) null)
                .onItem().transformToUni(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    // TreeMap keeps both maps sorted by COM port number with one entry per port,
                    // so configs and message groups are handed on in ascending port order.
                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                    Map<Integer, Config> perPortConfigs = new TreeMap<>();
                    log.info("\ud83d\udd0d Preparing message groups for checking all graders materials");
                    // The selectedMaterials value must be a MaterialDTO array; it only filters the
                    // farm's own materials by image id, so DTO ids that match no farm material are
                    // ignored.
                    MaterialDTO[] materialDTOS = (MaterialDTO[]) serverMessage.getData().get("selectedMaterials");

                    // Build one group per port and include separate messages for each grader
                    for (Material<?> material : farm.getAllMaterials()) {
                        boolean found = false;
                        for (MaterialDTO materialDTO : materialDTOS) {
                            // Each DTO id is parsed as a UUID; a malformed id throws inside the
                            // mapper, which Mutiny turns into a failed event and a 500 reply.
                            if (material.getImageId().equals(UUID.fromString(materialDTO.getId()))) {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                            continue;

                        // Deleted images and image number 0 are never verified; getImages is
                        // dereferenced without a null check, so every selected material needs an
                        // image here.
                        if(material.getImages().isDeleted())
                            continue;
                        if(material.getImages().getImageNumber() == 0)
                            continue;

                        // One message is built per selected material per enabled grader, so two
                        // materials on three connected graders give six messages, spread over the
                        // graders' ports.
                        for (Grader grader : packingShed.getAllGraders()) {
                            if (!grader.isEnabled()) continue;

                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                            Server server = packingShed.getServer(serverNumber);
                            // Graders whose server has no connection add nothing to either map.
                            if (server.getConnection() == null) continue;
                            int comPort = server.getConnection().getComPort();
                            UWEGraderConnectionProperties<?> properties = server.getProperties();

                            // Gather per-port timing config from properties (safe defaults)
                            try {
                                // Each missing property falls back on its own: retry 2, delay 3000
                                // ms, timeout 5000 ms. put overwrites, so when several graders
                                // share a port the last one processed sets that port's config.
                                int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                                long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                                long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                                perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                            } catch (Throwable t) {
                                // Fallback if properties missing fields
                                perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                            }

                            // The message takes the values the config step chose, defaults included.
                            Config config = perPortConfigs.get(comPort);
                            VerifyFileInformation verifyFileInformation = new VerifyFileInformation(config.delayMs(),
                                    config.retry(),
                                    config.timeoutMs(),
                                    config.retry(),
                                    comPort,
                                    server.getServerNumber());
                            verifyFileInformation.setFileNumber(material.getImages().getImageNumber());
                            verifyFileInformation.setImageChecksum(material.getImages().getChecksum());
                            verifyFileInformation.setGraderNumber(grader.getGraderNumber());
                            verifyFileInformation.generateMessage();
                            // computeIfAbsent creates the port's list on first use, so every port
                            // key in the map holds at least one message.
                            comMessageSpecs
                                    .computeIfAbsent(comPort, k -> new ArrayList<>())
                                    .add(verifyFileInformation);
                            log.debug("\u2705 Added verification task for material: {} on grader: {}", 
                                material.getImages().getImageNumber(), grader.getGraderNumber());
                        }
                    }
                    // Success is set before enqueueing; a failure to enqueue still fails the event.
                    serverMessage.setSuccess(true);
                    // When nothing matched, both maps are empty, no sender is touched and the
                    // empty group map is still passed on.
                    try {
                        // Ensure sender timing is configured before enqueue
                        for (var e : perPortConfigs.entrySet()) {
                            // Each port's sender is looked up or created with that port's own
                            // config before anything is enqueued; baseConfig below carries the
                            // same 2, 3000 and 5000 values as the per-port defaults.
                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                        }
                        // Build a default Config for this set
                        Config baseConfig = new Config(2, 3000L, 5000L);
                        // All port groups go out in one call under the name Check All Materials;
                        // any exception is caught below and returned as a failed Uni instead of
                        // escaping the mapper.
                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Check All Materials", comMessageSpecs, baseConfig);
                        log.debug("\u2705 Enqueued groups for {} COM ports", comMessageSpecs.size());
                    } catch (Throwable t) {
                        log.error("\u274c Failed to enqueue materials verification groups", t);
                        return Uni.createFrom().failure(t);
                    }

                    return Uni.createFrom().voidItem();
                });

    }
}
