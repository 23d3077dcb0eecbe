/*
 * Builds an "upload all materials" job for grader servers and hands it to the multi-port serial
 * sender. The handler opens a reactive transaction and passes the message body down. The body is
 * resolved in turn to enterprise, GraderSystem, system token, farm and packing shed. For each
 * selected material with a usable image, it groups messages by COM port: file transfer and
 * verification per grader, and pauses, image transfer and grader reset once per server. Two
 * TreeMaps are shared across all materials: one holds the message lists per port, the other the
 * first config seen for each port. Both are passed to MultiTimedComPortSender at the end.
 */
package za.co.seltavia.web.server.materials;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.Pause10Seconds;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.graders.ResetGrader;
import za.co.uweassist.messaging.client.graders.VerifyFileInformation;
import za.co.uweassist.messaging.client.images.SetFileTransfer;
import za.co.uweassist.messaging.client.images.TransferImage;
import za.co.uweassist.web.dto.MaterialDTO;

/**
 * Listener for handling material upload events
 */
@Log4j2
public class SetAndUploadAllMaterialsListener extends DefaultWebServerListener {

    /**
     * Handles material upload event trigger events from the event bus
     *
     * @param message The Vert.x event bus message containing the upload request
     * @return Uni<Void> representing the async operation
     */
    @VertxEventDefinition("UploadAllMaterials")
    public Uni<Void> handleUploadAllMaterials(Message<UWEServerMessage> message) {
        // Bus entry point for "UploadAllMaterials". The reply is sent only after the returned Uni
        // settles, so the caller waits for the whole grouping and enqueue step.
        log.trace("🔔 Received upload materials event");
        // The session factory is fetched from the Guice context on each call rather than injected,
        // so it must already be bound when the first event arrives.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Success only means the message groups were built and queued to the COM ports; a queuing
        // error is logged and fails the reply.
        return sessionFactory.withTransaction(session -> processUploadAllMaterialsEvent(session, message.body()))
                .onItem().invoke(() -> {
                    // Runs only when processUploadAllMaterialsEvent completes with an item,
                    // meaning every material was grouped and enqueueGroupsWithName returned
                    // without throwing.
                    log.trace("✅ Successfully processed upload all materials event");
                    // The plain "success" reply is the only signal the caller gets; it carries no
                    // count of queued messages or ports.
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    // Any failure lands here, including a failure Uni built by the catch blocks
                    // further down, a bad UUID, or a missing "selectedMaterials" entry.
                    log.error("❌ Failed to process upload all materials event", err);
                    // The caller receives code 500 with the handler name as a prefix. The failure
                    // still propagates through the returned Uni after the reply.
                    message.fail(500, "UploadAllMaterials - " + err.getMessage());
                });
    }

    /**
     * Processes the upload all materials
     *
     * @param session The Mutiny session to use for database operations
     * @param message The UWE server message containing the upload request
     * @return Uni<Void> representing the async operation
     */
    private Uni<Void> processUploadAllMaterialsEvent(Mutiny.Session session, UWEServerMessage message) {
        // The session hash in the trace line lets log entries from one transaction be matched up.
        log.trace("📋 Processing upload all materials event with session: {}", session.hashCode());
        // The lookups run in a fixed order because each step needs the one before: enterprise by
        // application name, then the GraderSystem system, then its token, and only then the farm.
        // A failure at any step skips the rest and fails the transaction.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(iEnterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", iEnterprise)
                                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", iEnterprise).
                                        chain(identityToken -> {
                                            // The farm is looked up with the farm id from the
                                            // message, under the GraderSystem system and its
                                            // identity token.
                                            return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                    .chain(farm -> {
                                                        // Only graders and servers of this one packing shed,
                                                        // chosen by the message's packshed id, are addressed
                                                        // below.
                                                        var packingShed = farm.getPackingShed(message.getPackshedId());
                                                        // Any Exception thrown from here on is turned into a
                                                        // failed Uni by the outer catch, so the handler
                                                        // replies with 500 instead of the error escaping the
                                                        // chain.
                                                        try
                                                        {
                                                            // Both maps are TreeMaps keyed by COM port, so ports
                                                            // are iterated in ascending order when configs are
                                                            // seeded and groups enqueued. Each port's list keeps
                                                            // insertion order, which is the send order built
                                                            // below.
                                                            Map<Integer, List<MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                                                            // Holds one Config per port. putIfAbsent means the
                                                            // first server met on a port decides its config. For
                                                            // example, if server 1 on port 5 gives (3, 1000,
                                                            // 4000) and server 2 on port 5 gives retry 5, port 5
                                                            // keeps (3, 1000, 4000).
                                                            Map<Integer, Config> perPortConfigs = new java.util.TreeMap<>();

                                                            // Grouping runs once per request. Later materials
                                                            // append to the same port lists, so every step for
                                                            // the first qualifying material comes before every
                                                            // step for the next one.
                                                            log.trace("🔍 Preparing message groups for uploading all materials");

// Get selected materials from the message data
                                                            MaterialDTO[] selectedMaterials = (MaterialDTO[]) message.getData().get("selectedMaterials");

                                                            // For each selected material, queue file transfer, pauses, image transfer, grader reset and verification
                                                            for (Material<?> material : farm.getAllMaterials())
                                                            {
                                                                // Check if this material is in the selected materials list
                                                                if (Arrays.stream(selectedMaterials).noneMatch(m -> UUID.fromString(m.getId()).equals(material.getImageId()))) {
                                                                    // The selected ids are parsed with UUID.fromString
                                                                    // for every farm material. A malformed id throws
                                                                    // IllegalArgumentException, which the outer catch
                                                                    // turns into a failed reply.
                                                                    continue;
                                                                }
                                                                // A material is only uploaded if its image number is
                                                                // non-zero, the image is not deleted, and the file
                                                                // size is at most 5998. For example, size 5998
                                                                // passes and 5999 goes to the warning below.
                                                                if (material.getImages().getImageNumber() != 0 &&
                                                                        !material.getImages().isDeleted() &&
                                                                        material.getImages().getFileSize() <= 5998)
                                                                {
                                                                    // Collects the server numbers that got at least one
                                                                    // file transfer. The per-server phases below iterate
                                                                    // only these servers, and a HashSet gives no fixed
                                                                    // server order within a phase.
                                                                    var affectedServers = new HashSet<Integer>();
                                                                    // The TreeSet orders the graders by their natural
                                                                    // ordering and drops any that compare equal. The
                                                                    // grader set is kept so the per-server loops can
                                                                    // find a grader belonging to each server.
                                                                    var selectedGraders = new TreeSet<>(material.getImages().getMissingGraderInformation(packingShed));
                                                                    // First phase: one SetFileTransfer per enabled
                                                                    // grader whose server has a connection. Every other
                                                                    // phase depends on the servers recorded here.
                                                                    for (Grader grader : selectedGraders)
                                                                    {
                                                                        // Disabled graders get no file transfer and add no
                                                                        // server. The verification loop applies the same
                                                                        // check, so they get no verification either.
                                                                        if (!grader.isEnabled())
                                                                        {
                                                                            // Only a warning is logged; a disabled grader never
                                                                            // fails the request.
                                                                            log.warn("⚠️ Grader is disabled, skipping: {}", grader.getGraderNumber());
                                                                            // Skips to the next grader without recording its
                                                                            // server.
                                                                            continue;
                                                                        }
                                                                        // The grader's server number comes from the packing
                                                                        // shed's grader-to-server map, and the server is
                                                                        // then fetched by that number.
                                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                        // Fetches the server by the number looked up on the
                                                                        // line above.
                                                                        var server = packingShed.getServer(serverNumber);
                                                                        // A server without a connection has no COM port to
                                                                        // address, so the grader is skipped and the server
                                                                        // is not marked as affected.
                                                                        if (server.getConnection() == null)
                                                                            continue;
                                                                        // The COM port keys both maps, so graders on
                                                                        // different servers sharing a port end up in the
                                                                        // same ordered list.
                                                                        int comPort = server.getConnection().getComPort();
                                                                        // Recorded only after the connection check, so every
                                                                        // affected server has a port that is already in
                                                                        // perPortConfigs.
                                                                        affectedServers.add(serverNumber);
                                                                        // Properties may be null; the ternaries below fall
                                                                        // back to defaults for the whole object or for each
                                                                        // missing field.
                                                                        var properties = server.getProperties();

                                                                        // Seed the per-port sender config from the server properties
                                                                        try
                                                                        {
                                                                            // Each setting falls back on its own when missing:
                                                                            // retry 2, delay 3000, timeout 5000. Present values
                                                                            // are truncated by intValue, so a delay of 2500.9
                                                                            // becomes 2500.
                                                                            int retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry().intValue() : 2;
                                                                            // Missing delay falls back to 3000; a present value
                                                                            // is truncated by intValue.
                                                                            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000;
                                                                            // Missing timeout falls back to 5000; a present
                                                                            // value is truncated by intValue.
                                                                            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000;
                                                                            // Only the first server seen on this port sets its
                                                                            // config; later servers on the same port reuse it.
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                                                                        } catch (Throwable t)
                                                                        {
                                                                            // If reading the properties throws, the port is
                                                                            // seeded with the same defaults as when the values
                                                                            // are missing.
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000, 5000));
                                                                        }
                                                                        // The message takes the port's seeded config,
                                                                        // defaults included.
                                                                        Config config = perPortConfigs.get(comPort);
                                                                        // Retry, delay and timeout come from the port's
                                                                        // stored config, not from this server's own
                                                                        // properties. Retry is passed in two argument
                                                                        // positions.
                                                                        SetFileTransfer cs = new SetFileTransfer(config.delayMs(),
                                                                                config.retry(), config.timeoutMs(),
                                                                                config.retry(), comPort, server.getServerNumber());
                                                                        // The transfer is described by the image's number,
                                                                        // size and checksum, and addressed to one grader.
                                                                        // The same image data goes to every grader of the
                                                                        // material.
                                                                        cs.setFileNumber(material.getImages().getImageNumber());
                                                                        // Sets a fixed file type of 1 on every file
                                                                        // transfer.
                                                                        cs.setFileType(1);
                                                                        // Uses the image's file size, which the check above
                                                                        // limits to 5998 or less.
                                                                        cs.setFileSize(material.getImages().getFileSize());
                                                                        // The partial checksum is the image's stored
                                                                        // checksum.
                                                                        cs.setPartialChecksum(material.getImages().getChecksum());
                                                                        // Addresses the transfer to this grader's number.
                                                                        cs.setGraderNumber(grader.getGraderNumber());
                                                                        // Runs after all setters, so the generated message
                                                                        // includes the file and grader fields.
                                                                        cs.generateMessage();
                                                                        // computeIfAbsent creates the port's list on first
                                                                        // use; later messages for this port append in order.
                                                                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                        // Trace only; one entry per grader that received a
                                                                        // file transfer.
                                                                        log.trace("✅ Added file transfer task for material: {} on grader: {}", material.getImages().getImageNumber(), grader.getGraderNumber());
                                                                    }
                                                                    // Second phase: one "AfterSFT" pause per affected
                                                                    // server, queued after all of that material's file
                                                                    // transfers on the same port.
                                                                    for (Integer affectedServer : affectedServers)
                                                                    {
                                                                        // Searches the selected graders only to find one
                                                                        // that sits on this server. The first match adds the
                                                                        // pause and the break stops further matches, so each
                                                                        // server gets exactly one pause.
                                                                        for (Grader grader : selectedGraders)
                                                                        {
                                                                            // Looks up the grader's server number to compare it
                                                                            // with the affected server.
                                                                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                            // Only a grader on the current affected server
                                                                            // triggers the pause.
                                                                            if (serverNumber.equals(affectedServer))
                                                                            {
                                                                                // The pause is addressed by the server's port and
                                                                                // number.
                                                                                var server = packingShed.getServer(serverNumber);
                                                                                // The pause carries the group name "AfterSFT", which
                                                                                // separates it from the later "AfterImage" pause.
                                                                                Pause10Seconds pause = new Pause10Seconds( server.getConnection().getComPort(), serverNumber)
                                                                                        .setGroupName("AfterSFT");
                                                                                // The message is generated before it is queued, as
                                                                                // with every other spec here.
                                                                                pause.generateMessage();
                                                                                // The port comes from the same server that was
                                                                                // recorded in the first phase, so this list already
                                                                                // exists.
                                                                                comMessageSpecs.computeIfAbsent(server.getConnection().getComPort(), k -> new ArrayList<>()).add(pause);
                                                                                // Debug only; one entry per affected server.
                                                                                log.debug("⏱️ Added pause after file transfer for server: {}", serverNumber);
                                                                                // Stops the grader search once this server has its
                                                                                // pause.
                                                                                break; // Only add once per server
                                                                            }
                                                                        }
                                                                    }
                                                                    // Third phase: one TransferImage per affected
                                                                    // server, placed after that server's "AfterSFT"
                                                                    // pause.
                                                                    for (Integer affectedServer : affectedServers)
                                                                    {
                                                                        // Uses the same first-matching-grader search as the
                                                                        // pause phase, so each affected server gets one
                                                                        // image transfer.
                                                                        for (Grader grader : selectedGraders)
                                                                        {
                                                                            // Looks up the grader's server number for the
                                                                            // comparison.
                                                                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                            // Only a grader on the current affected server
                                                                            // triggers the image transfer.
                                                                            if (serverNumber.equals(affectedServer))
                                                                            {
                                                                                // Fetches the server for this image transfer.
                                                                                var server = packingShed.getServer(serverNumber);
                                                                                // The config built here only seeds perPortConfigs.
                                                                                // Since the first phase already seeded this port,
                                                                                // putIfAbsent normally leaves it unchanged.
                                                                                var properties = server.getProperties();
                                                                                // Any error while reading the properties goes to the
                                                                                // catch below.
                                                                                try
                                                                                {
                                                                                    // Missing retry falls back to 2.
                                                                                    int retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry().intValue() : 2;
                                                                                    // Missing delay falls back to 3000.
                                                                                    long delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000;
                                                                                    // Missing timeout falls back to 5000.
                                                                                    long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000;
                                                                                    // Normally a no-op, because the port was seeded
                                                                                    // during the first phase.
                                                                                    perPortConfigs.putIfAbsent(server.getConnection().getComPort(), new Config(retry, delayMs, timeoutMs));
                                                                                } catch (Throwable t)
                                                                                {
                                                                                    // This catch's fallback (2, 2000, 1) takes effect
                                                                                    // only if the port had no config yet.
                                                                                    perPortConfigs.putIfAbsent(server.getConnection().getComPort(), new Config(2, 2000, 1));
                                                                                }
                                                                                // TransferImage takes fixed constructor values
                                                                                // rather than the port config, so server properties
                                                                                // do not change its timing or retries.
                                                                                TransferImage cs = new TransferImage(2, 2000.0, 1, 2.0, server.getConnection().getComPort(), server.getServerNumber());
                                                                                // Addresses the transfer to the material's image
                                                                                // number.
                                                                                cs.setFileNumber(material.getImages().getImageNumber());
                                                                                // The server number is set explicitly from the map
                                                                                // lookup after construction.
                                                                                cs.setServerNumber(serverNumber);
                                                                                // Builds the message after the file and server
                                                                                // numbers are set.
                                                                                cs.generateMessage();
                                                                                // TransferImage is the only spec here that also has
                                                                                // generateId called, after its message is generated.
                                                                                cs.generateId();
                                                                                // Appends the image transfer to the port's list.
                                                                                comMessageSpecs.computeIfAbsent(server.getConnection().getComPort(), k -> new ArrayList<>()).add(cs);
                                                                                // Debug only; one entry per affected server.
                                                                                log.debug("✅ Added image transfer task for material: {} on server: {}", material.getImages().getImageNumber(), serverNumber);
                                                                                // Stops the grader search once this server has its
                                                                                // image transfer.
                                                                                break; // Only add once per server
                                                                            }
                                                                        }
                                                                    }
                                                                    // Fourth phase: one "AfterImage" pause per affected
                                                                    // server, queued after its image transfer.
                                                                    for (Integer affectedServer : affectedServers)
                                                                    {
                                                                        // Uses the same first-matching-grader search, giving
                                                                        // one pause per server.
                                                                        for (Grader grader : selectedGraders)
                                                                        {
                                                                            // Looks up the grader's server number for the
                                                                            // comparison.
                                                                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                            // Only a grader on the current affected server
                                                                            // triggers the pause.
                                                                            if (serverNumber.equals(affectedServer))
                                                                            {
                                                                                // Fetches the server for this pause.
                                                                                var server = packingShed.getServer(serverNumber);
                                                                                // The group name "AfterImage" separates this pause
                                                                                // from the "AfterSFT" one in the same port list.
                                                                                Pause10Seconds pause = new Pause10Seconds( server.getConnection().getComPort(), serverNumber)
                                                                                        .setGroupName("AfterImage");
                                                                                // The message is generated before it is queued.
                                                                                pause.generateMessage();
                                                                                // Appends the pause to the port's list.
                                                                                comMessageSpecs.computeIfAbsent(server.getConnection().getComPort(), k -> new ArrayList<>()).add(pause);
                                                                                // Debug only; one entry per affected server.
                                                                                log.debug("⏱️ Added pause after image transfer for server: {}", serverNumber);
                                                                                // Stops the grader search once this server has its
                                                                                // pause.
                                                                                break; // Only add once per server
                                                                            }
                                                                        }
                                                                    }
                                                                    // Fifth phase: one ResetGrader per affected server,
                                                                    // after its "AfterImage" pause and before any
                                                                    // verification.
                                                                    for (Integer affectedServer : affectedServers)
                                                                    {
                                                                        // Uses the same first-matching-grader search, giving
                                                                        // one reset per server.
                                                                        for (Grader grader : selectedGraders)
                                                                        {
                                                                            // Looks up the grader's server number for the
                                                                            // comparison.
                                                                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                            // Only a grader on the current affected server
                                                                            // triggers the reset.
                                                                            if (serverNumber.equals(affectedServer))
                                                                            {
                                                                                // Fetches the server for this reset.
                                                                                var server = packingShed.getServer(serverNumber);
                                                                                // Properties are read again only to seed the port if
                                                                                // needed; the port usually already has a config.
                                                                                var properties = server.getProperties();
                                                                                // Any error while reading the properties goes to the
                                                                                // catch below.
                                                                                try
                                                                                {
                                                                                    // Missing retry falls back to 2.
                                                                                    int retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry().intValue() : 2;
                                                                                    // Missing delay falls back to 3000.
                                                                                    long delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000;
                                                                                    // Missing timeout falls back to 5000.
                                                                                    long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000;
                                                                                    // Normally a no-op, because the port was seeded
                                                                                    // during the first phase.
                                                                                    perPortConfigs.putIfAbsent(server.getConnection().getComPort(), new Config(retry, delayMs, timeoutMs));
                                                                                } catch (Throwable t)
                                                                                {
                                                                                    // Falls back to the default config only if the port
                                                                                    // had no config yet.
                                                                                    perPortConfigs.putIfAbsent(server.getConnection().getComPort(), new Config(2, 3000, 5000));
                                                                                }
                                                                                // The reset uses the port's stored config, in the
                                                                                // same argument layout as SetFileTransfer.
                                                                                Config config = perPortConfigs.get(server.getConnection().getComPort());
                                                                                // Retry is passed in two argument positions, as in
                                                                                // SetFileTransfer.
                                                                                ResetGrader resetGrader = new ResetGrader(config.delayMs(),
                                                                                        config.retry(), config.timeoutMs(),
                                                                                        config.retry(), server.getConnection().getComPort(), serverNumber);
                                                                                // The message is generated before it is queued.
                                                                                resetGrader.generateMessage();
                                                                                // Appends the reset to the port's list.
                                                                                comMessageSpecs.computeIfAbsent(server.getConnection().getComPort(), k -> new ArrayList<>()).add(resetGrader);
                                                                                // Debug only; one entry per affected server.
                                                                                log.debug("⏱️ Added pause after image transfer for server: {}", serverNumber);
                                                                                // Stops the grader search once this server has its
                                                                                // reset.
                                                                                break; // Only add once per server
                                                                            }
                                                                        }
                                                                    }
                                                                    // Verification covers the enabled graders, the ones
                                                                    // the file transfer went to.
                                                                    for (Grader grader : selectedGraders)
                                                                    {
                                                                        // Uses the same enabled check as the first phase.
                                                                        if (!grader.isEnabled())
                                                                            continue;
                                                                        // Looks up the grader's server number.
                                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                                        // Fetches the server that holds this grader.
                                                                        var server = packingShed.getServer(serverNumber);
                                                                        // Uses the same connection check as the first phase,
                                                                        // so a verification is queued exactly for each
                                                                        // grader that got a file transfer.
                                                                        if (server.getConnection() == null)
                                                                            continue;
                                                                        // Properties are read again to seed the port if
                                                                        // needed.
                                                                        var properties = server.getProperties();
                                                                        // The port decides which list the verification
                                                                        // joins.
                                                                        int comPort = server.getConnection().getComPort();
                                                                        // Any error while reading the properties goes to the
                                                                        // catch below.
                                                                        try
                                                                        {
                                                                            // Missing retry falls back to 2.
                                                                            int retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry().intValue() : 2;
                                                                            // Missing delay falls back to 3000.
                                                                            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000;
                                                                            // Missing timeout falls back to 5000.
                                                                            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000;
                                                                            // Normally a no-op, because the port was seeded
                                                                            // during the first phase.
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                                                                        } catch (Throwable t)
                                                                        {
                                                                            // Falls back to the default config only if the port
                                                                            // had no config yet.
                                                                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000, 5000));
                                                                        }
                                                                        // Verification timing comes from the port's stored
                                                                        // config.
                                                                        Config config = perPortConfigs.get(comPort);
                                                                        // Unlike the per-server steps, one verification is
                                                                        // queued per grader. It carries the image number and
                                                                        // checksum that the file transfer sent.
                                                                        VerifyFileInformation verifyFileInformation = new VerifyFileInformation(config.delayMs(),
                                                                                config.retry(), config.timeoutMs(),
                                                                                config.retry(), comPort, server.getServerNumber());
                                                                        // The file number matches the one sent in the file
                                                                        // transfer.
                                                                        verifyFileInformation.setFileNumber(material.getImages().getImageNumber());
                                                                        // The checksum matches the one sent in the file
                                                                        // transfer.
                                                                        verifyFileInformation.setImageChecksum(material.getImages().getChecksum());
                                                                        // Addresses the verification to this grader.
                                                                        verifyFileInformation.setGraderNumber(grader.getGraderNumber());
                                                                        // Builds the message after the file, checksum and
                                                                        // grader fields are set.
                                                                        verifyFileInformation.generateMessage();
                                                                        // Appends the verification last, after the reset for
                                                                        // this material.
                                                                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(verifyFileInformation);
                                                                        // Debug only; one entry per verified grader.
                                                                        log.debug("✅ Added verification task for material: {} on grader: {}", material.getImages().getImageNumber(), grader.getGraderNumber());
                                                                    }
                                                                    // Skips the warning below, which is meant only for
                                                                    // materials that failed the image check.
                                                                    continue;
                                                                }
                                                                // Reached when the image number is 0, the image is
                                                                // deleted, or the size is over 5998. The log always
                                                                // prints the size, even when the size was not the
                                                                // cause.
                                                                log.warn("⚠️ Cannot add material image to set all, either 0, deleted or file size - {}", material.getImages().getFileSize());
                                                            }

// Enqueue groups to the multi-sender
                                                            try
                                                            {
// Seed per-port configs captured during grouping
                                                                for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet())
                                                                {
                                                                    // Each port in perPortConfigs is passed with its
                                                                    // seeded config to getOrCreateSender before any
                                                                    // group is enqueued. Ports are visited in ascending
                                                                    // order.
                                                                    MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                                }

// Derive a conservative base retry from specs (use max assignedRetry if present)
                                                                int maxRetries = 2;
                                                                // Scans every queued spec on every port. Only
                                                                // TxMessage instances with a non-null assigned retry
                                                                // can raise the value.
                                                                for (Map.Entry<Integer, List<MessageSpec>> entry : comMessageSpecs.entrySet()) {
                                                                    // Walks each spec in the port's list.
                                                                    for (MessageSpec spec : entry.getValue()) {
                                                                        // Specs that are not TxMessage instances are
                                                                        // ignored.
                                                                        if (spec instanceof TxMessage<?,?> tx) {
                                                                            // A null assigned retry is skipped.
                                                                            Double ar = tx.getAssignedRetry();
                                                                            // The value is truncated by intValue before
                                                                            // comparing. For example, assigned retries of 3.0
                                                                            // and 5.7 on different specs give maxRetries 5, and
                                                                            // if none exceed 2 it stays 2.
                                                                            if (ar != null && ar.intValue() > maxRetries) {
                                                                                // Keeps the largest truncated retry seen so far.
                                                                                maxRetries = ar.intValue();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // The base config pairs the highest retry found with
                                                                // a fixed 3000 delay and 1500 timeout, whatever the
                                                                // per-port values are.
                                                                Config baseConfig = new Config(maxRetries, 3000, 1500);
                                                                // All port groups go out in one call under the name
                                                                // "Upload All Materials". If no material qualified,
                                                                // an empty map is still passed.
                                                                MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Upload All Materials", comMessageSpecs, baseConfig);
                                                                // The count logged is the number of COM ports, not
                                                                // the number of messages.
                                                                log.debug("✅ Enqueued groups for {} COM ports with base retries {}", comMessageSpecs.size(), maxRetries);
                                                            } catch (Throwable t)
                                                            {
                                                                // Errors from seeding or enqueueing are logged here,
                                                                // separate from grouping errors.
                                                                log.error("❌ Failed to enqueue material upload groups", t);
                                                                // Returning a failed Uni rather than throwing keeps
                                                                // the error inside the reactive chain, so the
                                                                // transaction fails and the handler replies with
                                                                // 500.
                                                                return Uni.createFrom().failure(t);
                                                            }
                                                            // Completes with no item once everything is
                                                            // enqueued; sending happens later in the sender,
                                                            // outside this transaction.
                                                            return Uni.createFrom().voidItem();
                                                        }catch (Exception e){
                                                            // Catches grouping errors, such as a wrong type or
                                                            // null "selectedMaterials" entry, a bad UUID, or
                                                            // errors from the packing shed lookups.
                                                            log.error("❌ Error processing materials upload", e);
                                                            // The failure is wrapped the same way as enqueue
                                                            // errors, so the caller always gets the 500 reply
                                                            // from the handler.
                                                            return Uni.createFrom().failure(e);
                                                        }
                                                    });
                                        })
                                )
                );
    }
}
