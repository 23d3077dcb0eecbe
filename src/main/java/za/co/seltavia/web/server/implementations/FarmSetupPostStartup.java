/*
 * Runs once at startup to prepare the system farm for grading. It opens a transaction, applies
 * enterprise updates, and loads every farm one after another. For each system farm's selected
 * packing sheds it then prepares the COM port connections of servers and scanners and saves the
 * farm. It publishes registration events on the injected channels and finally restores the station
 * running maps from the current packing session. The server step writes the system farm, shed and
 * packing session ids through the IUWESystem setters, and later messages and the station-map step
 * read them, so that step must run before the others.
 */
package za.co.seltavia.web.server.implementations;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.PackingSessionStatus;
import za.co.uweassist.server.PackingSessionService;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffTimesheetService;

/**
 * Post startup hook that loads the farms, registers the COM ports of the system farm's servers and scanners,
 * and restores the station running maps from the current packing session.
 */
@Singleton
@Log4j2
public class FarmSetupPostStartup implements IGuicePostStartup<FarmSetupPostStartup>, IUWESystem {
    /**
     * Resolved through a Provider at each use rather than once at injection.
     */
    @Inject
    private Provider<IFarmService<?>> farmService;
    @Inject
    private IEnterpriseService<?> enterpriseService;
    /**
     * Receives one message per selected shed that has startable servers; the whole server list
     * travels under "servers".
     */
    @Inject
    @Named("StartServerComPorts")
    private VertxEventPublisher<UWEServerMessage> startServerComPortsPublisher;
    /**
     * Receives one message per startable server, with the Server object itself under "server".
     */
    @Inject
    @Named("RegisterComPort")
    private VertxEventPublisher<UWEServerMessage> registerComPortPublisher;
    /**
     * Receives one message per scanner of a selected shed, with a map holding its COM port and,
     * when set, its flow.
     */
    @Inject
    @Named("RegisterScannerComPort")
    private VertxEventPublisher<UWEServerMessage> registerScannerComPortPublisher;
    /**
     * Published only when the shed's current packing session has the PackingSessionStarted status.
     */
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroupPublisher;

    /**
     * Supplies the context that postLoad runs the reactive chain on.
     */
    @Inject
    private Vertx vertx;
    /**
     * Published once per selected shed after the farm is saved, with the system farm and shed ids
     * that were just set, whether or not the shed has servers.
     */
    @Inject
    @Named("MaterialsSendBuffersToMessagingServer")
    private VertxEventPublisher<UWEServerMessage> materialsSendBuffersToMessagingServerPublisher;

    AtomicBoolean serversStarted = new AtomicBoolean(false);
    AtomicBoolean scannersStarted = new AtomicBoolean(false);

    /**
     * Hands back one future that completes true when the chain yields true, false when it yields
     * false, and fails when the chain fails. The chain is started with runOnContext so the
     * Hibernate Reactive session work begins on a Vert.x context thread.
     */
    public List<Future<Boolean>> postLoad() {
        log.info("🚀 Starting Farm Setup Post Startup - Reactive Implementation");
        
        Future<Boolean> future = Future.future(
            farmSetupPost -> {
                // Called off a Vert.x thread, this creates a new context; called on one, it reuses
                // that thread's context.
                Context context = vertx.getOrCreateContext();
                context.runOnContext(v -> {
                    log.debug("📋 Farm Setup Post Startup Updating........");
                    startupReactive()
                        .onFailure().invoke(err -> {
                            log.error("❌ Farm Setup Post Startup Failed before subscription handling: {}", summarizeException(err));
                            log.debug("Stacktrace:", err);
                        })
                        .subscribe()
                        .with(
                            success -> {
                                // False means no selected shed produced a server or scanner
                                // registration, because there were none or because those steps
                                // failed and were turned into false.
                                if (success) {
                                    log.info("✅ Farm Setup Post Startup Done Successfully");
                                    farmSetupPost.complete(true);
                                } else {
                                    log.warn("⚠️ Farm Setup Post Startup completed with warnings");
                                    farmSetupPost.complete(false);
                                }
                            },
                            error -> {
                                log.error("❌ Farm Setup Post Startup Failed", error);
                                farmSetupPost.fail(error);
                            }
                        );
                    // Subscribing does not block, so this line is logged while the chain is still
                    // running.
                    log.info("🎯 Farm Setup Post Startup process initiated");
                });
            }
        );
        // The list always holds exactly this one future.
        return List.of(future);
    }
    
    /**
     * Reactive startup method for enhanced farm setup initialization.
     * 
     * @return Uni<Boolean> indicating success status
     */
    private Uni<Boolean> startupReactive() {
        // The outer transaction's session is used for the enterprise lookup, the updates and the
        // station-map step. Loading farms, servers and scanners each open their own transaction.
        // The result is servers-started OR scanners-started. For example, if no shed has enabled
        // servers but one shed has a scanner, the result is false || true = true. The station-map
        // result is discarded through replaceWith, so that step affects only timing, not the
        // outcome.
        log.debug("🔄 Starting reactive farm setup initialization");
        
        return IGuiceContext.get(Mutiny.SessionFactory.class)
            .withTransaction(session -> 
                enterpriseService.getEnterprise(session, BootConfigServer.applicationName).chain(uweAssist ->
                        enterpriseService.loadUpdates(session, uweAssist)
                                .chain(initialized -> loadFarmsIntoHazelcast()
                                        .chain(farmsLoaded -> initializeSystemFarmServers())
                                        .chain(serversStarted -> initializeSystemFarmScanners().map(scannersStarted -> serversStarted || scannersStarted))
                                        .chain(started -> initializeStationRunningMapsFromSession(session).replaceWith(started))
                                        ))
                .onItem().invoke(success -> {
                    // Boolean.TRUE.equals also treats a null item as not successful.
                    if (Boolean.TRUE.equals(success)) {
                        log.info("🎉 Farm setup initialization completed successfully");
                    } else {
                        log.warn("⚠️ Farm setup initialization completed with issues");
                    }
                })
                .onFailure().invoke(err -> log.error("❌ Farm setup initialization failed", err))
            );
    }
    
    /**
     * Builds a sequential chain with one getFarm call per entry of the farm id-to-name map. Each
     * link fetches the enterprise, the GraderSystem system and its token again, and the loaded
     * farm itself is discarded. A failing farm is logged, but the failure is not recovered: it
     * ends the chain, the remaining farms are skipped, and the whole startup fails.
     */
    private Uni<Boolean> loadFarmsIntoHazelcast() {

        log.debug("💾 Loading available farms into Hazelcast....");
        return IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(session -> farmService.get().farmIdToNameMap(session).chain(farmIdToNameMap -> {
            // Starting from a void item and chaining each farm after the previous one keeps the
            // operations on the single reactive session one at a time.
            Uni<Void> seq = Uni.createFrom().voidItem();
            for (Map.Entry<UUID, String> entry : farmIdToNameMap.entrySet()) {
                UUID farmId = entry.getKey();
                String farmName = entry.getValue();
                seq = seq.chain(() -> {
                    log.debug("🏠 Loading Farm [{}] - ID: {}", farmName, farmId);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                    .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise).chain(systemToken ->
                                                    farmService.get().getFarm(session, farmId, system, systemToken)
                                                            .invoke(farm -> log.debug("✅ Successfully loaded farm: {}", farmName))
                                                            .replaceWithVoid()                                           )
                                    )).onFailure().invoke(err -> log.error("❌ Failed to load farm: ", err));
                });
            }
            // The result is always true once the chain completes; an empty map completes at once
            // with true.
            return seq.replaceWith(true);
        }));

    }

    /**
     * Initializes system farm servers with enhanced reactive error handling.
     *
     * @return Uni<Boolean> indicating if servers were found and started
     */
    private Uni<Boolean> initializeSystemFarmServers() {
        log.debug("🖥️ Initializing system farm servers...");

        // Processes every farm in turn and counts those whose server step returned true. The
        // result is true when at least one did. For example, with three farms of which one system
        // farm has a shed with startable servers, the count is 1 and the result is true. Any
        // failure is turned into false.
        return IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(session -> farmService.get().getAllFarms(session)
                .chain(allFarms -> {
                    // A one-element array gives the lambdas a counter they can change while the
                    // variable itself stays effectively final.
                    int[] successCount = {0};
                    Uni<Void> seq = Uni.createFrom().voidItem();

                    for (Farm<?> farm : allFarms) {
                        seq = seq.chain(() -> startFarmServersForSystemFarm(session, farm)
                                .invoke(success -> {
                                    if (Boolean.TRUE.equals(success)) {
                                        successCount[0]++;
                                    }
                                })
                                .replaceWithVoid());
                    }

                    // map runs only after every chained link has finished, so the count is final
                    // when it is read.
                    return seq.map(ignored -> successCount[0] > 0);
                })
                .onFailure().recoverWithItem(err -> {
                    log.error("❌ Failed to initialize system farm servers", err);
                    return false; // Don't fail the entire startup
                }));
    }

    /**
     * Initializes system farm scanners with enhanced reactive error handling.
     *
     * @return Uni<Boolean> indicating if scanners were found and started
     */
    private Uni<Boolean> initializeSystemFarmScanners() {
        log.debug("🖥️ Initializing system farm scanners...");

        // Mirrors the server step, using startFarmScannersForSystemFarm. A scanner failure also
        // becomes false here and stops any farms not yet processed.
        return IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(session -> farmService.get().getAllFarms(session)
                .chain(allFarms -> {
                    int[] successCount = {0};
                    Uni<Void> seq = Uni.createFrom().voidItem();

                    for (Farm<?> farm : allFarms) {
                        seq = seq.chain(() -> startFarmScannersForSystemFarm(session, farm)
                                .invoke(success -> {
                                    if (Boolean.TRUE.equals(success)) {
                                        successCount[0]++;
                                    }
                                })
                                .replaceWithVoid());
                    }

                    return seq.map(ignored -> successCount[0] > 0);
                })
                .onFailure().recoverWithItem(err -> {
                    log.error("❌ Failed to initialize system farm scanners", err);
                    return false; // Don't fail the entire startup
                }));
    }

    /**
     * Starts farm servers for a specific system farm with enhanced reactive event broadcasting.
     * 
     * @param farm The farm to process
     * @return Uni<Boolean> indicating if this farm was processed successfully
     */
    private Uni<Boolean> startFarmServersForSystemFarm(Mutiny.Session session, Farm<?> farm) {
        // Check if this is a system farm
        if (!farm.isSystem()) {
            // Non-system farms return false and so add nothing to the success count.
            log.debug("⏭️ Skipping non-system farm: {}", farm.getName());
            return Uni.createFrom().item(false);
        }

        log.info("🏭 Processing system farm: {} (ID: {})", farm.getName(), farm.getId());

        // The sheds chosen are those flagged as system, or the only shed when the farm has exactly
        // one. For example, a farm with sheds [A] picks A even if A is not a system shed, while
        // [A, B(system)] picks only B. Sheds are processed one after another, and the result is
        // true if any shed returned true.
        return Uni.createFrom()
                .item(farm.getPackingSheds())
                .chain(packingSheds -> Multi.createFrom().iterable(packingSheds)
                        .select().where(packingShed -> packingShed.isSystem() || packingSheds.size() == 1)
                        .onItem().transformToUniAndConcatenate(packingShed -> {

                            // A copy of the shed's list, so the servers left out below stay in
                            // the saved farm.
                            List<Server> serversList = new ArrayList<>(packingShed.getServers());

                            for (var server : serversList) {
                                try {
                                    if (server != null && server.getConnection() != null && server.getConnection().getComPort() != null) {
                                        // Looks up or creates the shared connection for the
                                        // server's COM port and puts it on the server. An open
                                        // port is disconnected, and a closed one is marked
                                        // Offline. A failure is caught per server, so one bad
                                        // server does not stop the rest.
                                        var c = ComPortConnection.getOrCreate(server.getConnection().getComPort(), com.guicedee.cerial.enumerations.ComPortType.Device);
                                        server.setConnection(c);
                                        if (c.getConnectionPort().isOpen()) {
                                            c.disconnect();
                                        } else {
                                            c.setComPortStatus(com.guicedee.cerial.enumerations.ComPortStatus.Offline);
                                        }
                                    }
                                } catch (Throwable t) {
                                    log.warn("⚠️ Unable to initialize COM cache for a server: {}", t.getMessage());
                                }
                            }

                            // Leaves out disabled servers, servers with zero graders, and servers
                            // with no COM port from the servers started here; the shed's own list
                            // keeps them.
                            serversList.removeIf(a -> !a.isEnabled() || a.getGraderCount() == 0 || a.getConnection() == null || a.getConnection().getComPort() == null);

                            // updateFarm saves the farm object, including the connections replaced
                            // above and the scanners' changes when the scanner step calls it. The
                            // returned farm's id and the current shed's id become the shared
                            // system ids.
                            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                    .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                            .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                    .chain(identityToken -> farmService.get().updateFarm(session, farm.getId(), farm, system, identityToken)
                                                            .invoke(farmUpdated -> {
                                                                // These shared ids are read by the materials
                                                                // message, by each RegisterComPort message and by
                                                                // the GST request below. With several selected
                                                                // sheds, the last one processed wins.
                                                                setSystemFarmId(farmUpdated.getId());
                                                                setSystemPackingShedId(packingShed.getId());
                                                            }).call(item -> {
                                                                // call waits for the returned Uni, so the publish
                                                                // happens before the server list is checked.
                                                                var msg = new UWEServerMessage();
                                                                msg.setFarmId(getSystemFarmId());
                                                                msg.setPackshedId(getSystemPackingShedId());
                                                                materialsSendBuffersToMessagingServerPublisher.publish(msg);
                                                                return Uni.createFrom().item(item);
                                                            })
                                                            .chain(farmUpdated -> {
                                                                // A shed with no startable servers returns false
                                                                // without reading session metadata, so it never sets
                                                                // the system packing session id.
                                                                if (!serversList.isEmpty()) {
                                                                    var msg = new UWEServerMessage();
                                                                    msg.setFarmId(farmUpdated.getId());
                                                                    msg.setPackshedId(packingShed.getId());
                                                                    // The server list travels as a serialized string in the payload
                                                                    msg.getData().put("servers", writeValueAsString(serversList));
                                                                    log.debug("🖥️ Prepared server list for packing shed: {} ({} servers)",
                                                                            packingShed.getName(), serversList.size());

                                                                    // Publish startup event for class consumers
                                                                    startServerComPortsPublisher.publish(msg);

                                                                    // Send individual server data to RegisterComPort
                                                                    for (Server server : serversList) {
                                                                        // The shared ids read here equal this shed's farm
                                                                        // and shed ids, because they were set earlier in
                                                                        // this same chain.
                                                                        var serverMsg = new UWEServerMessage();
                                                                        serverMsg.setFarmId(getSystemFarmId());
                                                                        serverMsg.setPackshedId(getSystemPackingShedId());
                                                                        serverMsg.getData().put("server", server);
                                                                        registerComPortPublisher.publish(serverMsg);
                                                                    }

                                                                    // The metadata's packing session id becomes the
                                                                    // system packing session id, which
                                                                    // initializeStationRunningMapsFromSession reads
                                                                    // later.
                                                                    var sessionMetaDataService = IGuiceContext.get(ISessionMetaDataService.class);
                                                                    return sessionMetaDataService.getCurrentSessionMetaData(session, packingShed)
                                                                            .invoke(meta -> {
                                                                                setSystemPackingSessionId(meta.getPackingSessionId());

                                                                                try {
                                                                                    // The status is compared with the enum's string
                                                                                    // form. A null status throws inside the try and is
                                                                                    // only logged, so it never fails the chain.
                                                                                    if (meta.getStatus().equals(PackingSessionStatus.PackingSessionStarted.toString())) {
                                                                                        var gstMsg = new UWEServerMessage();
                                                                                        gstMsg.setFarmId(getSystemFarmId());
                                                                                        gstMsg.setPackshedId(getSystemPackingShedId());
                                                                                        gstMsg.setPackingSessionId(meta.getPackingSessionId());
                                                                                        requestGSTStartTaskGroupPublisher.publish(gstMsg);
                                                                                        log.info("📣 Current session is STARTED - requested GST task group start for session {}", meta.getPackingSessionId());
                                                                                    } else {
                                                                                        log.debug("ℹ️ Current session is not started (status: {}), skipping GST task group request", meta != null ? meta.getStatus() : null);
                                                                                    }
                                                                                } catch (Throwable t) {
                                                                                    log.error("❌ Failed to publish RequestGSTStartTaskGroup: {}", t.getMessage(), t);
                                                                                }
                                                                            })
                                                                            .replaceWith(true);
                                                                }
                                                                // Reached only when the filtered server list is
                                                                // empty.
                                                                return Uni.createFrom().item(false);
                                                            }))));
                        }).collect().asList()
                        .onItem().transform(results -> results.stream().anyMatch(Boolean::booleanValue)));
    }

    /**
     * Starts farm scanners for a specific system farm with enhanced reactive event broadcasting.
     *
     * @param farm The farm to process
     * @return Uni<Boolean> indicating if this farm was processed successfully
     */
    private Uni<Boolean> startFarmScannersForSystemFarm(Mutiny.Session session, Farm<?> farm) {
        // Check if this is a system farm
        if (!farm.isSystem()) {
            log.debug("⏭️ Skipping non-system farm: {}", farm.getName());
            return Uni.createFrom().item(false);
        }

        log.info("🏭 Processing system farm: {} (ID: {})", farm.getName(), farm.getId());

        return Uni.createFrom()
                .item(farm.getPackingSheds())
                .chain(packingSheds -> Multi.createFrom().iterable(packingSheds)
                        .select().where(packingShed -> packingShed.isSystem() || packingSheds.size() == 1)
                        .onItem().transformToUniAndConcatenate(packingShed -> {
                            // Uses the shed's own list, not a copy, so the ids and statuses set
                            // below are saved by updateFarm. Nothing here catches exceptions, so a
                            // failure ends this farm's step and becomes false in
                            // initializeSystemFarmScanners.
                            ArrayList<UWEGraderScannerDefinition> scannersList = packingShed.getScanners();

                            for (UWEGraderScannerDefinition scanner : scannersList) {
                                // The status is copied onto the scanner before the connection is
                                // disconnected or marked Offline, so the saved status is the one
                                // the connection had at lookup.
                                ComPortConnection<? extends ComPortConnection<?>> c = ComPortConnection.getOrCreate(scanner.getComPort(), ComPortType.Device);
                                scanner.setComPortStatus(c.getComPortStatus().toString());
                                scanner.setStatus(c.getComPortStatus().toString());
                                scanner.setId(c.getId());
                                if (c.getConnectionPort().isOpen()) {
                                    c.disconnect();
                                } else {
                                    c.setComPortStatus(ComPortStatus.Offline);
                                }
                            }

                            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                    .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                            .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                    .chain(identityToken -> farmService.get().updateFarm(session, farm.getId(), farm, system, identityToken)
                                                            .chain(farmUpdated -> {
                                                                // Returns true as soon as the shed has at least one
                                                                // scanner, even if some publishes below fail. An
                                                                // empty list returns false.
                                                                if (!scannersList.isEmpty()) {
                                                                    // Initiate scanner registration via separate VertxEventPublisher: RegisterScannerComPort
                                                                    for (UWEGraderScannerDefinition scannerDef : scannersList) {
                                                                        // Each scanner has its own try, so one failed
                                                                        // publish does not stop the others.
                                                                        try {
                                                                            var reg = new UWEServerMessage();
                                                                            reg.setFarmId(farmUpdated.getId());
                                                                            reg.setPackshedId(packingShed.getId());
                                                                            // Build a transient scanner definition payload
                                                                            Map<String, Object> scanner = new HashMap<>();
                                                                            // A plain map is sent instead of the definition
                                                                            // object. It always holds the COM port and adds the
                                                                            // flow only when it is non-null.
                                                                            scanner.put("comPort", scannerDef.getComPort());

                                                                            // Include the flow when the definition has one
                                                                            try {
                                                                                String flow = scannerDef.getFlow();
                                                                                if (flow != null) {
                                                                                    scanner.put("flow", flow);
                                                                                }
                                                                            } catch (Throwable ignored) {
                                                                                // The flow is optional
                                                                            }
                                                                            reg.getData().put("scanner", scanner);
                                                                            registerScannerComPortPublisher.publish(reg);
                                                                        } catch (Throwable t) {
                                                                            log.warn("⚠️ Unable to publish RegisterScannerComPort for scanner: {} - {}", scannerDef, t.getMessage());
                                                                        }
                                                                    }

                                                                    log.debug("🖨️ Initiated RegisterScannerComPort for packing shed: {} ({} scanners)",
                                                                            packingShed.getName(), scannersList.size());
                                                                    return Uni.createFrom().item(true);
                                                                }
                                                                return Uni.createFrom().item(false);
                                                            }))));
                        }).collect().asList()
                        .onItem().transform(results -> results.stream().anyMatch(Boolean::booleanValue)));
    }
    
    /**
     * Enhanced exception summarization for better error reporting.
     */
    private static String summarizeException(Throwable t) {
        // Follows the cause chain for at most five levels and joins each class's simple name with
        // its non-blank message. For example, IllegalStateException("x") caused by an IOException
        // with a null message gives "IllegalStateException: x -> caused by: IOException". The
        // depth limit also keeps a cyclic cause chain from looping forever.
        if (t == null) return "<no exception>";
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        Throwable current = t;
        while (current != null && depth < 5) {
            if (depth > 0) sb.append(" -> caused by: ");
            sb.append(current.getClass().getSimpleName());
            String msg = current.getMessage();
            if (msg != null && !msg.isBlank()) {
                sb.append(": ").append(msg);
            }
            current = current.getCause();
            depth++;
        }
        return sb.toString();
    }

    /**
     * Initializes in-memory station running maps (counts/totals/lockouts) from the current system session.
     */
    private Uni<Boolean> initializeStationRunningMapsFromSession(Mutiny.Session session) {
        try {
            // This id is set only by the server step after reading session metadata. When it is
            // null, the maps are left untouched.
            UUID sessionId = getSystemPackingSessionId();
            if (sessionId == null) {
                log.info("ℹ️ No system packing session set at startup; skipping station running maps initialization.");
                return Uni.createFrom().item(true);
            }

            log.info("🧭 Initializing station running maps from system session: {}", sessionId);

            // Reset the running maps
            resetStationRunningCounts();
            // The three maps are cleared before the session is read, so stations that are missing
            // from the session keep no old values. If the lookup below fails, the maps stay empty.
            resetStationRunningTotals();
            resetStationRunningLockouts();

            var packingSessionService = IGuiceContext.get(PackingSessionService.class);
            return packingSessionService.getSession(session, sessionId)
                    .chain(ps -> {
                        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                        // The timesheets are only counted in a trace log; the station data comes
                        // entirely from the session's lines.
                        return staffTimesheetService.getStaffTimeSheets(session, ps.getId(), -10111)
                                .chain(timesheets -> {
                                    log.trace("📈 Initialized timesheets {}", timesheets.size());
                                    int updated = 0;
                                    // Stations without a number are skipped. Missing counts and
                                    // totals default to six zeros, and missing lockouts default to
                                    // 0. For example, station 4 with null counts, stored totals
                                    // and 2 lockouts is written with six zero counts, its stored
                                    // totals and 2 lockouts.
                                    for (var line : ps.getLines()) {
                                        for (Station<?> st : line.getStations()) {
                                            Integer stationNumber = st.getStationNumber();
                                            if (stationNumber == null) {
                                                continue; // skip invalid/missing station numbers
                                            }

                                            // Counts
                                            Integer[] counts = st.getGraderIndexRunningCounts();
                                            if (counts == null) {
                                                counts = new Integer[]{0, 0, 0, 0, 0, 0};
                                            }
                                            // Totals
                                            Double[] totals = st.getGraderIndexRunningTotals();
                                            if (totals == null) {
                                                totals = new Double[]{0d, 0d, 0d, 0d, 0d, 0d};
                                            }
                                            // Lockout count
                                            Integer lockouts = st.getRunningLockoutCount();
                                            if (lockouts == null) {
                                                lockouts = 0;
                                            }

                                            // Write into maps
                                            setStationIndexRunningCounts(stationNumber, counts);
                                            setStationIndexRunningTotals(stationNumber, totals);
                                            setStationRunningLockouts(stationNumber, lockouts);
                                            // The counter feeds only the trace log, which is
                                            // written once per station with the running total.
                                            updated++;
                                            log.trace("📈 Initialized running maps for {} stations from session {}", updated, sessionId);

                                        }
                                    }
                                    return Uni.createFrom().item(true);
                                });
                    })
                    .replaceWith(true)
                    .onFailure().recoverWithItem(err -> {
                        log.error("❌ Unable to initialize station running maps from session {}", sessionId, err);
                        return true; // do not abort startup
                    });
        } catch (Throwable t) {
            log.error("❌ Unexpected error initializing station running maps: {}", t.getMessage(), t);
            return Uni.createFrom().item(true);
        }
    }

    @Override
    public Integer sortOrder() {
        // Sets this hook's position among post-startup hooks; WebServerQueuesStartup in this
        // package uses 275.
        return 25;
    }
}
