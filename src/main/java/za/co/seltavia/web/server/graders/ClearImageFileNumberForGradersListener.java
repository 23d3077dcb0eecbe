package za.co.seltavia.web.server.graders;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Generated;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.graders.ClearImageGrader;
import za.co.uweassist.web.dto.GraderDTO;

public class ClearImageFileNumberForGradersListener extends DefaultGraderSelectListener {

    @Generated
    private static final Logger log = LogManager.getLogger(ClearImageFileNumberForGradersListener.class);

    @VertxEventDefinition("GraderClearImageLocation")
    public Uni<Void> handleGraderClearImageLocation(Message<UWEServerMessage> message) {
        log.info("🔔 Grader clear image location event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory
            .withTransaction(session -> {
                UWEServerMessage serverMessage = message.body();
                return processClearImageFileNumber(session, serverMessage);
            })
            .onItem().invoke(() -> {
                message.reply("success");
            })
            .onFailure().invoke(err -> {
                log.error("❌ Failed to process grader clear image location", err);
                message.fail(500, "GraderClearImageLocation - " + err.getMessage());
            });
    }

    private Uni<Void> processClearImageFileNumber(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🧹 Processing clear image file number for session: {}", session.hashCode());

        // Validate required data
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (!message.getData().containsKey("filter")) {
            log.warn("⚠️ Filter not found in message data, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Get system and enterprise for farm lookup
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(enterprise -> {
                return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                    .chain(system -> {
                        return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> {
                                return farmService.getFarm(session, message.getFarmId(), system, new UUID[]{identityToken})
                                    .chain(farm -> {
                                        if (farm == null) {
                                            log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                                            return Uni.createFrom().voidItem();
                                        }

                                        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                        if (packingShed == null) {
                                            log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                                            return Uni.createFrom().voidItem();
                                        }

                                        processMessage(message);

                                        List<GraderDTO> graders = getSelectedGraders(message);
                                        if (graders.isEmpty()) {
                                            log.warn("⚠️ No graders selected, cannot process message");
                                            return Uni.createFrom().voidItem();
                                        }

                                        Integer fileNumber;
                                        try {
                                            fileNumber = Integer.valueOf(message.getData().get("filter").toString());
                                            log.info("🧹 Creating task group for {} selected graders with file number: {}", graders.size(), fileNumber);
                                        } catch (NumberFormatException e) {
                                            log.error("❌ Invalid file number format: {}", message.getData().get("filter"), e);
                                            return Uni.createFrom().voidItem();
                                        }

                                        // Build per-COM-port groups of clear-image messages
                                        Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                        Map<Integer, Config> perPortConfigs = new TreeMap<>();

                                        for (GraderDTO grader : graders) {
                                            if (!grader.isEnabled()) {
                                                log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                                continue;
                                            }

                                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                            Server server = packingShed.getServer(serverNumber);
                                            int comPort = server.getConnection().getComPort();

                                            // Extract COM port config
                                            UWEGraderConnectionProperties<?> properties = server.getProperties();
                                            try {
                                                int retry = (properties != null && properties.getGeneralMessageRetry() != null)
                                                    ? properties.getGeneralMessageRetry()
                                                    : 2;
                                                long delayMs = (properties != null && properties.getGeneralMessageDelay() != null)
                                                    ? properties.getGeneralMessageDelay().intValue()
                                                    : 3000L;
                                                long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null)
                                                    ? properties.getGeneralMessageTimeout().intValue()
                                                    : 5000L;
                                                perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                                            } catch (Throwable t) {
                                                perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                            }

                                            Config config = perPortConfigs.get(comPort);
                                            var cs = new ClearImageGrader(
                                                fileNumber,
                                                config.delayMs(),
                                                config.retry(),
                                                config.timeoutMs(),
                                                config.retry(),
                                                comPort,
                                                server.getServerNumber()
                                            );
                                            cs.setGraderNumber(grader.getGraderNumber());
                                            cs.generateMessage();

                                            comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                            log.debug("➕ Added clear image task for grader: {} with file number: {}", grader.getGraderNumber(), fileNumber);
                                        }
                                        message.setSuccess(true);
                                        // Enqueue grouped messages by COM port
                                        try {
                                            for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                                                MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                            }
                                            Config baseConfig = new Config(2, 3000L, 5000L);
                                            MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Clear Images", comMessageSpecs, baseConfig);
                                            log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                        } catch (Throwable t) {
                                            log.error("❌ Failed to enqueue clear image file number groups", t);
                                            return Uni.createFrom().failure(t);
                                        }

                                        log.trace("✅ Successfully processed clear image file number task");
                                        return Uni.createFrom().voidItem();
                                    });
                            });
                    });
            })
            .onFailure().invoke(err -> log.error("❌ Error processing clear image file number: {}", err.getMessage(), err));
    }
}
