/*
 * Handles the GraderStartStaffSwapUIDTagSwipeSimulationTask event bus request by building timed
 * SetUIDMessage batches that replay staff RFID tags against a packing shed's graders, then
 * queueing them per COM port. The handler opens a Hibernate Reactive transaction. Inside it,
 * processUIDTagSwipeSimulation resolves the enterprise, grader system, identity token, farm and
 * staff in that order before it reads the packing shed. For each enabled selected grader it
 * resolves the server and COM port, records a per-port Config of retry, delay and timeout, and
 * appends the output of four pattern builders to that port's list. Once every grader is handled, a
 * sender is ensured for each port and all groups are queued under one name; the event is then
 * replied "success" or failed with code 500.
 */
package za.co.seltavia.web.server.graders;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultGraderSelectListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.staff.SetUIDMessage;
import za.co.uweassist.server.services.IStaffService;
import za.co.uweassist.web.dto.GraderDTO;

/**
 * Event listener for starting grader UID tag swipe simulation tasks.
 * <p>
 * This component listens for Vert.x event bus messages related to starting UID tag swipe
 * simulation on grading systems. It processes these messages within reactive transaction contexts
 * and prepares/sends the appropriate messages to COM ports for execution.
 * <p>
 * The listener supports multiple types of staff movement simulations:
 * <ul>
 *     <li>Two staff members moving across all grading stations</li>
 *     <li>Three staff members moving across all grading stations</li>
 *     <li>Special pattern: middle staff member movement</li>
 *     <li>Two unique staff at each station pattern</li>
 * </ul>
 * <p>
 * Each simulation creates specific message patterns with configured timing and retry parameters.
 */
@Log4j2
public class StartUIDTagSwipeSimulationGradersListener extends DefaultGraderSelectListener {
    /**
     * Used only to load the farm's staff list, which feeds the RFID tags of every pattern builder.
     */
    @Inject
    private IStaffService<?> staffService;

    /**
     * Handles the UID tag swipe simulation task for graders.
     * <p>
     * This method listens for Vert.x event bus messages on the "GraderStartStaffSwapUIDTagSwipeSimulationTask"
     * endpoint. When a message is received, it processes the UID tag swipe simulation within a
     * reactive transaction context.
     *
     * @param message The Vert.x message containing the UID tag swipe simulation task details
     * @return A Uni that completes when the UID tag swipe simulation task has been processed
     */
    @VertxEventDefinition("GraderStartStaffSwapUIDTagSwipeSimulationTask")
    public Uni<Void> handleGraderStartStaffSwapUIDTagSwipeSimulationTask(Message<UWEServerMessage> message) {
        // The reply is sent only when the transactional chain completes; a failure anywhere in it
        // produces the 500 reply instead.
        log.info("🔔 Grader start staff swap UID tag swipe simulation task event received");

        // The session factory is looked up from the Guice context on each event rather than
        // injected, and it is used only to open the transaction.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Hibernate Reactive commits when the returned Uni completes and rolls back when it fails,
        // so a failed enqueue also rolls the transaction back.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processUIDTagSwipeSimulation(session, serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process grader start staff swap UID tag swipe simulation task", err);
                    // The failure code is fixed at 500, and the text is the task name followed by
                    // the cause's message, which may itself be null.
                    message.fail(500, "GraderStartStaffSwapUIDTagSwipeSimulationTask - " + err.getMessage());
                });
    }

    /**
     * Processes the UID tag swipe simulation task within a reactive session context.
     * <p>
     * This method:
     * <ol>
     *     <li>Validates the message contains required parameters (farmId and packshedId)</li>
     *     <li>Retrieves the enterprise, system, and identity token for grader operations</li>
     *     <li>Finds the farm and packing shed</li>
     *     <li>Processes the UID tag swipe simulation configuration</li>
     *     <li>Retrieves the selected graders</li>
     *     <li>For each grader, creates specific staff movement patterns based on configuration</li>
     *     <li>Enqueues the messages to the appropriate COM ports for execution</li>
     * </ol>
     *
     * @param session The Hibernate session for database operations
     * @param message The server message containing the UID tag swipe simulation task details
     * @return A Uni that completes when the UID tag swipe simulation task has been processed
     */
    private Uni<Void> processUIDTagSwipeSimulation(Mutiny.Session session, UWEServerMessage message) {
        // The session hash code only ties the log lines of one transaction together.
        log.debug("🔄 Processing UID tag swipe simulation for session: {}", session.hashCode());

        // Missing IDs end the chain with a normal completion, so the caller still receives
        // "success" even though nothing is sent.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }
        // Checked before any database call, so no enterprise, system or farm lookup runs for a
        // message without a shed.
        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Each lookup needs the result of the one before it: the system and token both need the
        // enterprise, and the farm and staff queries need the system and token. The staff query
        // runs only when a farm is found; otherwise an empty list lets the next step run and log
        // the missing farm.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                .chain(farm -> (farm == null ? Uni.createFrom().item(List.<PackingStaff>of()) : staffService.getAllStaff(session, farm, system, identityToken)).chain(staff -> {
                                                    // Staff loading is skipped for a null farm, so this
                                                    // branch returns before the empty staff list is ever
                                                    // used.
                                                    if (farm == null) {
                                                        log.warn("⚠️ Farm not found for ID: {}", message.getFarmId());
                                                        return Uni.createFrom().voidItem();
                                                    }

                                                    // The shed is looked up on the farm already loaded,
                                                    // not through another query.
                                                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                    if (packingShed == null) {
                                                        log.warn("⚠️ Packing shed not found for ID: {}", message.getPackshedId());
                                                        return Uni.createFrom().voidItem();
                                                    }

                                                    // processMessage is applied to the message before
                                                    // getSelectedGraders is asked for that message's
                                                    // graders; both methods are inherited from
                                                    // DefaultGraderSelectListener.
                                                    processMessage(message);
                                                    List<GraderDTO> graders = getSelectedGraders(message);
                                                    // An empty selection completes normally, like the
                                                    // missing-ID cases above.
                                                    if (graders.isEmpty()) {
                                                        log.warn("⚠️ No graders selected, cannot process message");
                                                        return Uni.createFrom().voidItem();
                                                    }

                                                    log.info("🔄 Preparing per-COM-port message groups for {} selected graders", graders.size());

                                                    // TreeMap keys the groups by COM port, so ports are
                                                    // enqueued in ascending order. Each port's list
                                                    // keeps insertion order: for each grader, the
                                                    // two-staff, three-staff, middle-staff and
                                                    // two-unique messages, in that order.
                                                    Map<Integer, List<com.guicedee.activitymaster.cerialmaster.client.MessageSpec>> comMessageSpecs = new java.util.TreeMap<>();
                                                    // One Config per port. When several servers share a
                                                    // port, put on the normal path overwrites, so the
                                                    // last server processed decides that port's timing.
                                                    java.util.Map<Integer, com.guicedee.activitymaster.cerialmaster.client.Config> perPortConfigs = new java.util.TreeMap<>();

                                                    for (GraderDTO grader : graders) {
                                                        if (!grader.isEnabled()) {
                                                            log.debug("⏭️ Skipping disabled grader: {}", grader.getGraderNumber());
                                                            continue;
                                                        }

                                                        // Grader number maps to a server number through the
                                                        // shed, and the server supplies both the COM port
                                                        // and the timing properties.
                                                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                        Server server = packingShed.getServer(serverNumber);
                                                        int comPort = server.getConnection().getComPort();
                                                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                                                        try {
                                                            // Each value falls back on its own. For example,
                                                            // properties with retry 4, a null delay and timeout
                                                            // 8000 give Config(4, 3000, 8000), and null
                                                            // properties give Config(2, 3000, 5000).
                                                            int retry = properties != null && properties.getGeneralMessageRetry() != null ? properties.getGeneralMessageRetry() : 2;
                                                            long delayMs = properties != null && properties.getGeneralMessageDelay() != null ? properties.getGeneralMessageDelay() : 3000L;
                                                            long timeoutMs = properties != null && properties.getGeneralMessageTimeout() != null ? properties.getGeneralMessageTimeout() : 5000L;
                                                            perPortConfigs.put(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(retry, delayMs, timeoutMs));
                                                        } catch (Throwable t) {
                                                            // On a throw from the property getters, putIfAbsent
                                                            // keeps a config another server already set for this
                                                            // port and adds the defaults only when the port has
                                                            // none.
                                                            perPortConfigs.putIfAbsent(comPort, new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L));
                                                        }
                                                        // Taken once per grader and passed to all four
                                                        // builders, so the four patterns share a start time.
                                                        // Each builder advances only its own parameter copy,
                                                        // because LocalDateTime is immutable.
                                                        LocalDateTime executionTime = LocalDateTime.now();
                                                        {
                                                            // The config passed is the one just stored for this
                                                            // port. Each message gets generateMessage before it
                                                            // is added, so the queued specs are already built.
                                                            List<TxMessage> twoStaffMoveAcrossAllStations = getTwoStaffMoveAcrossAllStations(staff, server, comPort, perPortConfigs.get(comPort), executionTime);
                                                            for (TxMessage cs : twoStaffMoveAcrossAllStations) {
                                                                cs.generateMessage();
                                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                log.debug("➕ Added two staff move task for grader: {}", grader.getGraderNumber());
                                                            }
                                                        }
                                                        {
                                                            List<TxMessage> threeStaffMoveAcrossAllStations = getThreeStaffMoveAcrossAllStations(staff, server, comPort, perPortConfigs.get(comPort), executionTime);
                                                            for (TxMessage cs : threeStaffMoveAcrossAllStations) {
                                                                cs.generateMessage();
                                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                log.debug("➕ Added three staff move task for grader: {}", grader.getGraderNumber());
                                                            }
                                                        }
                                                        {
                                                            List<TxMessage> middleStaffMemberAcrossAllStations = getMoveTheMiddleStaffMemberAcrossAllStations(staff, server, comPort, perPortConfigs.get(comPort), executionTime);
                                                            for (TxMessage cs : middleStaffMemberAcrossAllStations) {
                                                                cs.generateMessage();
                                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                log.debug("➕ Added middle staff move task for grader: {}", grader.getGraderNumber());
                                                            }
                                                        }
                                                        {
                                                            List<TxMessage> twoUniqueStaffAtEachStation = getTwoUniqueStaffAtEachStation(staff, server, comPort, perPortConfigs.get(comPort), executionTime);
                                                            for (TxMessage cs : twoUniqueStaffAtEachStation) {
                                                                cs.generateMessage();
                                                                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                                                                log.debug("➕ Added two unique staff task for grader: {}", grader.getGraderNumber());
                                                            }
                                                        }
                                                    }
                                                    // Success is marked before enqueueing. A failure in
                                                    // the sender below is logged and fails the chain, so
                                                    // the caller gets the 500 reply.
                                                    message.setSuccess(true);
                                                    // The sender setup and the enqueue share one try
                                                    // block, so a failure in either step is turned into
                                                    // a failed Uni instead of an exception thrown out of
                                                    // the chain.
                                                    try {
                                                        // Ensures each port has a sender created with its
                                                        // own per-port Config before the groups are handed
                                                        // over.
                                                        for (var e : perPortConfigs.entrySet()) {
                                                            MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
                                                        }
                                                        // The base config uses the same 2 retries, 3000 ms
                                                        // delay and 5000 ms timeout that serve as per-port
                                                        // defaults above.
                                                        var baseConfig = new com.guicedee.activitymaster.cerialmaster.client.Config(2, 3000L, 5000L);
                                                        // All ports' groups go in one call under a single
                                                        // task name.
                                                        MultiTimedComPortSender.getInstance().enqueueGroupsWithName(
                                                                "Start UID Tag Simulation",
                                                                comMessageSpecs,
                                                                baseConfig
                                                        );
                                                        log.debug("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                                                    } catch (Throwable t) {
                                                        log.error("❌ Failed to enqueue UID tag swipe simulation groups", t);
                                                        // The failed Uni propagates to withTransaction,
                                                        // which rolls back, and the handler then replies
                                                        // with 500.
                                                        return Uni.createFrom().failure(t);
                                                    }
                                                    // Reached only after a successful enqueue.
                                                    log.trace("✅ Successfully processed UID tag swipe simulation task");
                                                    return Uni.createFrom().voidItem();
                                                })))))
                .onFailure().invoke(err -> log.error("❌ Error processing UID tag swipe simulation: {}", err.getMessage(), err));
    }

    /**
     * For every grader on the server, the first two staff with an RFID tag are each sent as a
     * SetUIDMessage, and each grader gets a time 5 seconds after the previous one. For graders 1,
     * 2 and 3 starting at time T, this produces six messages at T, T, T+5, T+5, T+10 and T+10.
     */
    private List<TxMessage> getTwoStaffMoveAcrossAllStations(List<PackingStaff> farmStaff, Server server, int comPort, com.guicedee.activitymaster.cerialmaster.client.Config config, LocalDateTime executionTime) {
        List<TxMessage> out = new ArrayList<>();
        // Copying keeps removeIf from changing the shared staff list, which the other pattern
        // builders receive next.
        List<PackingStaff> staffEnabled = new ArrayList<>(farmStaff);
        staffEnabled.removeIf(staff -> Strings.isNullOrEmpty(staff.getRFIDHex()));
        // subList needs at least two tagged staff; with fewer it throws IndexOutOfBoundsException,
        // which fails the chain and leads to the 500 reply.
        staffEnabled = staffEnabled.subList(0, 2);
        for (Grader grader : server.getGraders()) {
            for (PackingStaff packingStaff : staffEnabled) {
                // Retry is passed in two argument positions. The timing values are the port's
                // config, which holds the defaults for a server with null properties or values.
                SetUIDMessage cs = new SetUIDMessage(
                        config.delayMs(),
                        config.retry(),
                        config.timeoutMs(),
                        config.retry(), comPort, server.getServerNumber());
                cs.setUidTag(packingStaff.getRFIDHex());
                cs.setCreatedOn(executionTime);
                cs.setServerNumber(server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                out.add(cs);
            }
            // The timestamp advances once per grader, after all of that grader's staff, so staff
            // at the same grader share a timestamp.
            executionTime = executionTime.plusSeconds(5);
        }
        return out;
    }

    /**
     * Same as the two-staff pattern but with the first three tagged staff, so three graders yield
     * nine messages.
     */
    private List<TxMessage> getThreeStaffMoveAcrossAllStations(List<PackingStaff> farmStaff, Server server, int comPort, com.guicedee.activitymaster.cerialmaster.client.Config config, LocalDateTime executionTime) {
        List<TxMessage> out = new ArrayList<>();
        List<PackingStaff> staffEnabled = new ArrayList<>(farmStaff);
        staffEnabled.removeIf(staff -> Strings.isNullOrEmpty(staff.getRFIDHex()));
        // Needs at least three tagged staff; otherwise subList throws and the task fails.
        staffEnabled = staffEnabled.subList(0, 3);
        for (Grader grader : server.getGraders()) {
            for (PackingStaff packingStaff : staffEnabled) {
                SetUIDMessage cs = new SetUIDMessage(
                        config.delayMs(),
                        config.retry(),
                        config.timeoutMs(),
                        config.retry(), comPort, server.getServerNumber());
                cs.setUidTag(packingStaff.getRFIDHex());
                cs.setCreatedOn(executionTime);
                cs.setServerNumber(server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                out.add(cs);
            }
            executionTime = executionTime.plusSeconds(5);
        }
        return out;
    }

    /**
     * Sends only the second tagged staff member to each grader in turn, one message per grader, 5
     * seconds apart.
     */
    private List<TxMessage> getMoveTheMiddleStaffMemberAcrossAllStations(List<PackingStaff> farmStaff, Server server, int comPort, com.guicedee.activitymaster.cerialmaster.client.Config config, LocalDateTime executionTime) {
        List<TxMessage> out = new ArrayList<>();
        List<PackingStaff> staffEnabled = new ArrayList<>(farmStaff);
        staffEnabled.removeIf(staff -> Strings.isNullOrEmpty(staff.getRFIDHex()));
        // subList(1, 2) picks exactly index 1, so at least two tagged staff are needed.
        staffEnabled = staffEnabled.subList(1, 2);

        for (Grader grader : server.getGraders()) {
            for (PackingStaff packingStaff : staffEnabled) {
                SetUIDMessage cs = new SetUIDMessage(
                        config.delayMs(),
                        config.retry(),
                        config.timeoutMs(),
                        config.retry(), comPort, server.getServerNumber());
                cs.setUidTag(packingStaff.getRFIDHex());
                cs.setCreatedOn(executionTime);
                cs.setServerNumber(server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                out.add(cs);
            }
            executionTime = executionTime.plusSeconds(5);
        }
        return out;
    }

    /**
     * Each grader gets its own window of two tagged staff, chosen by grader number rather than by
     * position in the server's grader list. So a server with only graders 2 and 3 uses indices 2
     * to 5 and never sends indices 0 and 1.
     */
    private List<TxMessage> getTwoUniqueStaffAtEachStation(List<PackingStaff> farmStaff, Server server, int comPort, com.guicedee.activitymaster.cerialmaster.client.Config config, LocalDateTime executionTime) {
        List<TxMessage> out = new ArrayList<>();
        // The window size sets both the start offset and the number of staff sent per grader.
        int staffMovementCount = 2;
        for (Grader grader : server.getGraders()) {
            List<PackingStaff> staffEnabled = new ArrayList<>(farmStaff);
            // The filter is rebuilt for each grader on the same input, so the indices mean the
            // same thing on every pass.
            staffEnabled.removeIf(staff -> Strings.isNullOrEmpty(staff.getRFIDHex()));
            // The window start is (graderNumber - 1) * 2, grader numbers starting at 1. Grader 1
            // takes indices 0 to 1, grader 2 takes 2 to 3, and grader 3 takes 4 to 5.
            int startSublist = ((grader.getGraderNumber() - 1) * staffMovementCount);
            // The end index is exclusive; the list must hold at least graderNumber * 2 tagged
            // staff, otherwise subList throws.
            List<PackingStaff> packingStaffs = staffEnabled.subList(startSublist, startSublist + staffMovementCount);
            for (PackingStaff packingStaff : packingStaffs) {
                SetUIDMessage cs = new SetUIDMessage(
                        config.delayMs(),
                        config.retry(),
                        config.timeoutMs(),
                        config.retry(), comPort, server.getServerNumber());
                cs.setUidTag(packingStaff.getRFIDHex());
                cs.setCreatedOn(executionTime);
                cs.setServerNumber(server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                out.add(cs);
            }
            // Unique staff at different graders are still spaced 5 seconds apart per grader.
            executionTime = executionTime.plusSeconds(5);
        }
        return out;
    }

    /**
     * Same windowing as the two-unique pattern with three staff per grader, so graders 1 to 3 send
     * nine distinct tags at T, T+5 and T+10.
     */
    private List<TxMessage> getThreeUniqueStaffAtEachStation(List<PackingStaff> farmStaff, Server server, int comPort, com.guicedee.activitymaster.cerialmaster.client.Config config, LocalDateTime executionTime) {
        List<TxMessage> out = new ArrayList<>();
        // Changing this value changes both the window offset and the number of staff each grader
        // receives.
        int staffMovementCount = 3;
        for (Grader grader : server.getGraders()) {
            List<PackingStaff> staffEnabled = new ArrayList<>(farmStaff);
            staffEnabled.removeIf(staff -> Strings.isNullOrEmpty(staff.getRFIDHex()));
            // With a window of 3, grader 1 takes indices 0 to 2 and grader 2 takes 3 to 5. The
            // list must hold at least graderNumber * 3 entries for the highest grader number.
            int startSublist = ((grader.getGraderNumber() - 1) * staffMovementCount);
            List<PackingStaff> packingStaffs = staffEnabled.subList(startSublist, startSublist + staffMovementCount);
            for (PackingStaff packingStaff : packingStaffs) {
                SetUIDMessage cs = new SetUIDMessage(
                        config.delayMs(),
                        config.retry(),
                        config.timeoutMs(),
                        config.retry(), comPort, server.getServerNumber());
                cs.setUidTag(packingStaff.getRFIDHex());
                cs.setCreatedOn(executionTime);
                cs.setServerNumber(server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                out.add(cs);
            }
            // As in the other builders, only the local copy of the start time advances.
            executionTime = executionTime.plusSeconds(5);
        }
        return out;
    }
}
