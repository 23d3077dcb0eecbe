/*
 * Handles the SetPackInstruction event. Inside one reactive transaction it loads the farm, its
 * packing shed and the pack instruction named by the message's packInstructionId. It then builds
 * one SavePackInstructionSingleCommand for each enabled grader that the instruction reports as
 * missing on that shed. Commands are grouped by the COM port of each grader's server, and each
 * port gets a retry, delay and timeout config. All groups are handed to MultiTimedComPortSender as
 * one named batch. The caller is replied "success" once the batch is queued, or failed with code
 * 500 when any lookup, parse or enqueue step fails.
 */
package za.co.seltavia.web.server.packinstructions;

import com.google.inject.Inject;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.server.services.IFarmService;

/**
 * Listens on the "SetPackInstruction" event and issues a SavePackInstructionSingleCommand
 * for each enabled missing grader. Enqueues a single group for the specific pack instruction.
 */
public class SetPackInstructionListener extends DefaultWebServerListener
{
  private static final Logger log = LogManager.getLogger(SetPackInstructionListener.class);

  /**
   * Injected; every lookup in processSetPackInstruction starts from the farm this service returns.
   */
  @Inject
  private IFarmService<?> farmService;

  @SuppressWarnings("unchecked")
  @VertxEventDefinition("SetPackInstruction")
  public Uni<Void> handleSetPackInstruction(Message<UWEServerMessage> message)
  {
    UWEServerMessage serverMessage = message.body();
    log.info("🔔 Set pack instruction event received for farm: {}, packing shed: {}", 
             serverMessage.getFarmId(), serverMessage.getPackshedId());

    Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    // withTransaction commits only if the Uni from processSetPackInstruction completes; a failure
    // rolls it back and reaches the onFailure branch below.
    return sessionFactory.withTransaction(session -> processSetPackInstruction(session, serverMessage))
        .onItem().invoke(() -> {
            log.trace("✅ Successfully processed set pack instruction event");
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process set pack instruction event", err);
            // The failure text is the event name plus the error message, e.g. "SetPackInstruction
            // - Farm not found" when the farm lookup yields null.
            message.fail(500, "SetPackInstruction - " + err.getMessage());
        });
  }

  private Uni<Void> processSetPackInstruction(Mutiny.Session session, UWEServerMessage message)
  {
    log.debug("📋 Processing set pack instruction with session: {}", session.hashCode());
    
    // A null farm is turned into a failed Uni here, so the transform below always receives a farm.
    return farmService.getFarm(session, message.getFarmId(), null)
        .onItem().ifNull().failWith(() -> {
            log.error("❌ Farm not found for ID: {}", message.getFarmId());
            return new RuntimeException("Farm not found");
        })
        .onItem().transformToUni(farm -> {
            try {
                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                if (packingShed == null) {
                    log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                    return Uni.createFrom().failure(new RuntimeException("Packing shed not found"));
                }
                
                // Reads packInstructionId from the message data as text. A missing key (toString
                // on null) or a malformed UUID throws, and the catch at the end of this lambda
                // turns that into a failed Uni.
                UUID packInstructionId = UUID.fromString(message.getData().get("packInstructionId").toString());
                PackInstruction pi = farm.getPackInstruction(packInstructionId);
                
                if (pi == null) {
                    log.error("❌ Pack instruction not found for ID: {}", packInstructionId);
                    return Uni.createFrom().failure(new RuntimeException("Pack instruction not found"));
                }
                
                // TreeMaps are keyed by COM port, so groups and configs are handed over in
                // ascending port order, e.g. port 3 before port 7.
                Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                Map<Integer, Config> perPortConfigs = new TreeMap<>();
                
                log.debug("🔧 Creating tasks for pack instruction: {}", pi.getName());
                
                pi.getMissingGraderInformation(packingShed)
                    .forEach(grader -> {
                        // The deleted check is on the instruction, not the grader, so a deleted
                        // instruction yields no commands at all.
                        if (grader.isEnabled() && !pi.isDeleted())
                        {
                            // The grader number is mapped to a server number through the shed's
                            // grader-to-server table, and that number is then mapped to the Server
                            // itself.
                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                            Server server = packingShed.getServer(serverNumber);
                            if (server.getConnection() == null)
                            {
                                // Returning from the forEach lambda skips only this grader. A
                                // grader whose server has no connection gets no command, and its
                                // port gets no config.
                                return;
                            }
                            int comPort = server.getConnection().getComPort();
                            UWEGraderConnectionProperties<?> properties = server.getProperties();
                            
                            // Seed per-port config from the server properties, falling back to defaults
                            try 
                            {
                                // Each setting falls back on its own. With properties present but
                                // no retry set, retry is 2 while delay and timeout still come from
                                // the properties.
                                int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry().intValue() : 2;
                                long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay().intValue() : 3000L;
                                long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                                // put overwrites, so when several graders share a port, the config
                                // from the last one processed stands.
                                perPortConfigs.put(comPort, new Config(retry, delayMs, timeoutMs));
                            }
                            catch (Throwable ignore) 
                            {
                                // putIfAbsent keeps any config an earlier grader stored for this
                                // port and only seeds the defaults when none exists.
                                perPortConfigs.putIfAbsent(comPort, new Config(2, 3000, 5000));
                            }
                            
                            // The command takes the timing the config above chose, defaults
                            // included.
                            Config config = perPortConfigs.get(comPort);
                            // The argument order is delay, retry, timeout, retry again, COM port,
                            // server number; with the defaults that is (3000, 2, 5000, 2, port,
                            // server).
                            SavePackInstructionSingleCommand cs = new SavePackInstructionSingleCommand(
                                config.delayMs(),
                                config.retry(),
                                config.timeoutMs(),
                                config.retry(),
                                comPort,
                                server.getServerNumber());
                            cs.setGraderNumber(grader.getGraderNumber());
                            cs.setFileIndex(pi.getFileNumber()); // NOTE: File number is really an index, not a number.
                            // The stored berry weight is divided by 1000, e.g. 250 becomes 0.25.
                            cs.setBerryWeight(pi.getBerryWeight() / 1000d);
                            cs.setLowLimit(pi.getLowLimit());
                            cs.setHighLimit(pi.getHighLimit());
                            cs.setName(pi.getName());
                            cs.setTare(pi.getTareLowLimit());
                            cs.setLockoutRange(pi.getLockoutLowLimit());
                            cs.setLockoutDelay((int) pi.getLockoutDelay());
                            // Image indexes come from packing material slots 0, 1 and 2. A missing
                            // slot throws, which aborts the forEach and fails the whole event
                            // through the outer catch.
                            cs.setImage1Index(pi.getPackingMaterialsMap().get(0).getMaterial().getImages().getImageNumber());
                            cs.setImage2Index(pi.getPackingMaterialsMap().get(1).getMaterial().getImages().getImageNumber());
                            cs.setImage3Index(pi.getPackingMaterialsMap().get(2).getMaterial().getImages().getImageNumber());
                            cs.setExpectedChecksum(pi.generateChecksum());
                            // Runs last, after every field above is set, just before the command
                            // joins its port's group.
                            cs.generateMessage();
                            
                            // Commands for graders on the same port join one list, in the order
                            // the graders were returned.
                            comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                        }
                    });

                try 
                {
                  // Enqueue errors are logged and fail the event, so the sender is not told the
                  // instruction was set.
                  var mt = MultiTimedComPortSender.getInstance();
                  // Pre-seed per-port configs
                  for (var e : perPortConfigs.entrySet()) {
                    // Runs before enqueueGroupsWithName, so each port's sender is obtained with
                    // that port's own config before its group is queued.
                    mt.getOrCreateSender(e.getKey(), e.getValue());
                  }
                  // Base default config used as a fallback
                  Config baseConfig = new Config(2, 3000, 5000);
                  // The group name is the fixed prefix plus the instruction name, e.g. "Set Pack
                  // Instruction Export 4kg".
                  mt.enqueueGroupsWithName(
                      "Set Pack Instruction " + pi.getName(),
                      comMessageSpecs,
                      baseConfig
                  );
                } 
                catch (Throwable t) 
                {
                  log.error("❌ Failed to enqueue set pack instruction groups", t);
                  // The error is returned as a failed Uni rather than thrown, so the transaction
                  // and the handler see it through the normal failure path.
                  return Uni.createFrom().failure(t);
                }
                
                // Success here means the groups were queued, not that any grader has acknowledged
                // them.
                return Uni.createFrom().voidItem();
            } catch (Exception e) {
                log.error("❌ Error processing set pack instruction", e);
                // Also catches exceptions thrown inside the forEach above, such as a missing image
                // slot or a server number with no matching server.
                return Uni.createFrom().failure(e);
            }
        });
  }
}
