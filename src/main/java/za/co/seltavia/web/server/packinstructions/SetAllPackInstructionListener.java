/*
 * Builds serial commands that send the selected pack instructions to the graders of one packing
 * shed, and queues them per COM port. Inside a reactive transaction, the helper resolves the
 * enterprise, the GraderSystem system and token, and the farm. It then walks each selected
 * instruction's missing-grader list, skipping disabled graders and deleted instructions. For each
 * remaining grader it finds the server and COM port, works out that port's retry, delay and
 * timeout, and builds a SavePackInstructionSingleCommand carrying the instruction's values and
 * expected checksum. The commands, grouped by port, go to MultiTimedComPortSender, and the event
 * is answered "success" or failed with code 500.
 */
package za.co.seltavia.web.server.packinstructions;

import com.google.inject.Inject;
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
import java.util.TreeMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.PackInstructionDTO;

@Log4j2
public class SetAllPackInstructionListener extends DefaultWebServerListener {

    @Inject
    private IFarmService<?> farmService;

    @VertxEventDefinition("SetAllPackInstructions")
    public Uni<Void> handleSetAllPackInstructions(Message<UWEServerMessage> message) {
        var serverMessage = message.body();
        log.trace("🔔 Set all pack instructions event received for farm: {}, packing shed: {}",
                  serverMessage.getFarmId(), serverMessage.getPackshedId());

        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The reply is "success" once enqueueing is done, not when the graders have received the
        // messages; errors from the serial sender fail the event.
        return sessionFactory.withTransaction(session ->
                processSetAllPackInstructions(session, serverMessage)
        ).onItem().invoke(() -> {
            log.trace("✅ Successfully processed set all pack instructions event");
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process set all pack instructions event", err);
            message.fail(500, "SetAllPackInstructions - " + err.getMessage());
        });
    }

    private Uni<Void> processSetAllPackInstructions(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing set all pack instructions with session: {}", session.hashCode());

        // The farm is loaded with the GraderSystem system and token resolved just before, so the
        // four lookups run in order on the same session.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(iEnterprise -> IActivityMasterService.getISystem(session, "GraderSystem", iEnterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", iEnterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            // Exceptions thrown while building commands are caught
                                            // below and returned as a failed Uni. Examples are a
                                            // null selection array, or an instruction id for which
                                            // the farm returns null.
                                            try {
                                                var packingShed = farm.getPackingShed(message.getPackshedId());
                                                if (packingShed == null) {
                                                    log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                                                    return Uni.createFrom().failure(new RuntimeException("Packing shed not found"));
                                                }

                                                // Group messages per COM port, each port with its own config
                                                var instructions = (PackInstructionDTO[]) message.getData().get("selectedInstructions");
                                                // TreeMaps keep ports in ascending number order, so
                                                // sender setup and grouping go port by port in a
                                                // fixed order.
                                                var comMessageSpecs = new TreeMap<Integer, List<MessageSpec>>();
                                                var perPortConfigs = new TreeMap<Integer, Config>();
                                                log.trace("🔧 Creating tasks for all enabled pack instructions");
                                                int taskCount = 0;

                                                for (var piDto : instructions) {
                                                    var pi = farm.getPackInstruction(piDto.getId());
                                                    for (var grader : pi.getMissingGraderInformation(packingShed)) {
                                                        // The deleted check sits inside the grader loop, so
                                                        // a deleted instruction still has its missing
                                                        // graders listed but yields no commands.
                                                        if (!grader.isEnabled() || pi.isDeleted()) continue;

                                                        // The shed maps each grader number to the number of
                                                        // the server that grader uses, and that server's
                                                        // connection supplies the COM port.
                                                        var serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                        var server = packingShed.getServer(serverNumber);
                                                        // Servers without a connection are skipped, so their
                                                        // graders get no command and are not counted in
                                                        // taskCount.
                                                        if (server.getConnection() == null) continue;
                                                        var comPort = server.getConnection().getComPort();
                                                        var properties = server.getProperties();

                                                        // Per-port timing config from the connection properties, defaults otherwise
                                                        try {
                                                            // Each missing property falls back separately. With
                                                            // no properties at all the config is retry 2, delay
                                                            // 3000 ms and timeout 5000 ms; a server that sets
                                                            // only a retry of 4 gets 4, 3000 and 5000.
                                                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                                                            long delay = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                                                            long timeout = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                                                            // A later grader whose server uses the same COM port
                                                            // overwrites this entry, so the last server seen
                                                            // sets that port's timing.
                                                            perPortConfigs.put(comPort, new Config(retry, delay, timeout));
                                                        } catch (Throwable ignored) {
                                                            // If reading the properties throws, the defaults are
                                                            // stored only when the port has no config yet, which
                                                            // keeps any config set earlier.
                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                                                        }

                                                        // The command takes the timing the port config
                                                        // above chose, defaults included.
                                                        var config = perPortConfigs.get(comPort);
                                                        var cs = new SavePackInstructionSingleCommand(
                                                            config.delayMs(),
                                                            config.retry(),
                                                            config.timeoutMs(),
                                                            config.retry(),
                                                            comPort,
                                                            server.getServerNumber()
                                                        );

                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                        cs.setFileIndex(pi.getFileNumber());
                                                        // Berry weight is divided by 1000 as a double, so a
                                                        // stored 1250 is sent as 1.25.
                                                        cs.setBerryWeight(pi.getBerryWeight() / 1000D);
                                                        cs.setLowLimit(pi.getLowLimit());
                                                        cs.setHighLimit(pi.getHighLimit());
                                                        cs.setName(pi.getName());
                                                        cs.setTare(pi.getTareLowLimit());
                                                        cs.setLockoutRange(pi.getLockoutLowLimit());
                                                        cs.setLockoutDelay((int) pi.getLockoutDelay());

                                                        // The three image indexes come from entries 0, 1 and
                                                        // 2 of the packing-materials map. If an entry, its
                                                        // material or its images is missing, the throw fails
                                                        // the whole event, not just this grader.
                                                        cs.setImage1Index(pi.getPackingMaterialsMap().get(0).getMaterial().getImages().getImageNumber());
                                                        cs.setImage2Index(pi.getPackingMaterialsMap().get(1).getMaterial().getImages().getImageNumber());
                                                        cs.setImage3Index(pi.getPackingMaterialsMap().get(2).getMaterial().getImages().getImageNumber());
                                                        // All fields, including the expected checksum
                                                        // computed from the instruction, are set before
                                                        // generateMessage is called.
                                                        cs.setExpectedChecksum(pi.generateChecksum());
                                                        cs.generateMessage();

                                                        comMessageSpecs.computeIfAbsent(comPort, k-> new ArrayList<>()).add(cs);
                                                        taskCount++;
                                                    }
                                                }

                                                // The incoming message is marked successful before
                                                // enqueueing starts, so it stays marked even if
                                                // enqueueing then fails.
                                                message.setSuccess(true);

                                                // Enqueue grouped messages via MultiTimedComPortSender and log status
                                                try {
                                                    // Every port that has commands also has a config
                                                    // here, because each port's config is stored before
                                                    // its command is added to the group.
                                                    for (var e : perPortConfigs.entrySet()) {
                                                        MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                    }
                                                    // The base config for the named group uses the same
                                                    // defaults as the per-port fallback: retry 2, delay
                                                    // 3000 and timeout 5000.
                                                    var baseConfig = new Config(2, 3000L, 5000L);
                                                    MultiTimedComPortSender.getInstance()
                                                        .enqueueGroupsWithName("Set All Pack Instructions", comMessageSpecs, baseConfig)
                                                        .invoke(a -> System.out.println(MultiTimedComPortSender.getInstance().status()));
                                                    log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                } catch (Throwable t) {
                                                    log.error("❌ Failed to enqueue set all pack instructions groups", t);
                                                    return Uni.createFrom().failure(t);
                                                }

                                                // taskCount is the number of commands built across
                                                // all ports. For example, two instructions each
                                                // missing three enabled graders on connected servers
                                                // give 6.
                                                log.info("✅ Successfully created tasks for all pack instructions with {} tasks", taskCount);
                                                return Uni.createFrom().voidItem();

                                            } catch (Exception e) {
                                                log.error("❌ Error processing set all pack instructions", e);
                                                return Uni.createFrom().failure(e);
                                            }
                                        }))));
    }
}
