/*
 * Brings the system farm's grader hardware online once after startup. postLoad hands the framework
 * a lazy Uni that, once subscribed, runs three steps in a fixed order: it rebuilds the per-station
 * running maps, then prepares and announces the grader servers, then the scanners. The server step
 * records the system farm, packing shed and packing session IDs through setters inherited from
 * IUWESystem, and the messages it sends on the named VertxEventPublisher fields carry those IDs.
 * COM port connections come from ComPortConnection.getOrCreate and are either disconnected or
 * flagged Offline here, before the farm is saved. Each step yields a Boolean, and the overall
 * result is true only when all three are true.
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
import com.guicedee.client.services.lifecycle.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.PackingSessionStatus;
import za.co.uweassist.server.PackingSessionService;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffTimesheetService;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

/**
 * A singleton, so one instance with its injected publishers serves the whole injector.
 */
@Log4j2
@Singleton
public class FarmStartListeningStartup implements IGuicePostStartup<FarmStartListeningStartup>, IUWESystem
{
    /**
     * Wrapped in a Provider, so each use calls get() at that moment. The raw IFarmService cast at
     * every call site removes the wildcard so that getAllFarms and updateFarm accept the arguments
     * given.
     */
    @Inject
    private Provider<IFarmService<?>> farmService;
    @Inject
    private IEnterpriseService<?> enterpriseService;

    /**
     * Gets one message for each selected packing shed that still has usable servers after
     * filtering, with those servers serialized as JSON under "servers".
     */
    @Inject
    @Named("StartServerComPorts")
    private VertxEventPublisher<UWEServerMessage> startServerComPortsPublisher;

    /**
     * Gets one message for each distinct server COM port, with the Server object itself placed in
     * the data map.
     */
    @Inject
    @Named("RegisterComPort")
    private VertxEventPublisher<UWEServerMessage> registerComPortPublisher;

    /**
     * Gets one message for each scanner, with a map holding its COM port and, when present, its
     * flow setting.
     */
    @Inject
    @Named("RegisterScannerComPort")
    private VertxEventPublisher<UWEServerMessage> registerScannerComPortPublisher;

    /**
     * Sent only when the current session of a shed with servers reports the started status.
     */
    @Inject
    @Named("RequestGSTStartTaskGroup")
    private VertxEventPublisher<UWEServerMessage> requestGSTStartTaskGroupPublisher;
    /**
     * Used only to move the season session preload onto a worker thread.
     */
    @Inject
    private Vertx vertx;
    /**
     * Sent for every selected packing shed of a system farm, whether or not it has servers, with
     * the farm and shed IDs just recorded.
     */
    @Inject
    @Named("MaterialsSendBuffersToMessagingServer")
    private VertxEventPublisher<UWEServerMessage> materialsSendBuffersToMessagingServerPublisher;

    /**
     * The failure handler only logs a short cause chain and a debug stack trace. It does not
     * recover, so the failure still reaches whoever subscribes to the returned Uni.
     */
    @Override
    public List<Uni<Boolean>> postLoad()
    {
        log.info("🚀 Starting Farm Setup Post Startup - Reactive Implementation");
        log.debug("📋 Farm Setup Post Startup Updating........");
        var uni = startupReactive()
            .invoke(success -> {
                if (success) {
                    log.info("✅ Farm Setup Post Startup Done Successfully");
                } else {
                    log.warn("⚠️ Farm Setup Post Startup completed with warnings");
                }
            })
            .onFailure()
            .invoke(ex -> {
                log.error("❌ Farm Setup Post Startup Failed: {}", summarizeException(ex));
                log.debug("Stacktrace:", ex);
            });
        
        // Logged before any step has run, because building a Uni does no work until it is
        // subscribed.
        log.info("🎯 Farm Setup Post Startup process initiated");
        return List.of(uni);
    }

    /**
     * Reactive implementation of startup process
     */
    private Uni<Boolean> startupReactive() {
        log.debug("🔄 Starting farm listeners initialization");
        
        // Lowered again only in the final stage, after all three steps have produced their
        // results.
        setStartingUp(true);
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Track execution of all steps with array to make it effectively final for lambdas
        final boolean[] stepResults = new boolean[3];
        // Indexes match stepResults, so a false entry maps to the name printed in the issue
        // summary.
        final String[] stepNames = {"Station Running Maps", "Farm Servers", "Farm Scanners"};
        
        // The outer session serves only the enterprise lookup and the station maps. The server and
        // scanner steps each open their own transaction instead of receiving this session. Each
        // chain waits for the stage before it, so the steps run strictly one after another.
        return sessionFactory.withTransaction(session ->
            enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(x ->
                            initializeStationRunningMapsFromSession(session)
                                    .invoke(result -> {
                                        // Boolean.TRUE.equals treats a null result as an issue
                                        // instead of throwing on unboxing.
                                        stepResults[0] = Boolean.TRUE.equals(result);
                                        if (!stepResults[0]) {
                                            log.warn("⚠️ Step '{}' completed with issues", stepNames[0]);
                                        }
                                    }))
                .chain(stationMapsResult -> 
                    initializeSystemFarmServers()
                        .invoke(result -> {
                            // The server step recovers its own errors as false, so a failure there
                            // is recorded as an issue here and the scanner step still runs.
                            stepResults[1] = Boolean.TRUE.equals(result);
                            if (!stepResults[1]) {
                                log.warn("⚠️ Step '{}' completed with issues", stepNames[1]);
                            }
                        }))
                .chain(farmServersResult -> 
                    initializeSystemFarmScanners()
                        .invoke(result -> {
                            stepResults[2] = Boolean.TRUE.equals(result);
                            if (!stepResults[2]) {
                                log.warn("⚠️ Step '{}' completed with issues", stepNames[2]);
                            }
                        }))
                .chain(farmScannersResult -> {
                    // Calculate overall success
                    boolean allSuccess = stepResults[0] && stepResults[1] && stepResults[2];
                    
                    // Update startup status
                    setStartingUp(false);
                    
                    // The station maps step returns true on every path, including errors, so a
                    // false here can only come from the server or scanner step.
                    if (allSuccess) {
                        log.info("🎉 Farm listeners initialization completed successfully");
                    } else {
                        // Log which steps had issues
                        StringBuilder issueSteps = new StringBuilder();
                        // Example: results true, false, false give allSuccess false, and this loop
                        // builds "Farm Servers, Farm Scanners" for the warning.
                        for (int i = 0; i < stepResults.length; i++) {
                            if (!stepResults[i]) {
                                // Puts a separator only between names, never before the first one.
                                if (issueSteps.length() > 0) {
                                    issueSteps.append(", ");
                                }
                                issueSteps.append(stepNames[i]);
                            }
                        }
                        log.warn("⚠️ Farm setup initialization completed with issues in: {}", issueSteps);
                    }
                    
                    return Uni.createFrom().item(allSuccess);
                })
                .onFailure().invoke(err -> log.error("❌ Farm setup initialization failed", err))
        );
    }

    /**
     * Initialize station running maps from the running data held on the system session's stations.
     */
    private Uni<Boolean> initializeStationRunningMapsFromSession(Mutiny.Session session)
    {
        try {
            // This step runs before the server step sets a new session ID in this pass, so it sees
            // whatever ID was held before this startup pass began.
            UUID sessionId = getSystemPackingSessionId();
            if (sessionId == null) {
                log.info("ℹ️ No system packing session set at startup; skipping station running maps initialization.");
                // A missing session counts as success.
                return Uni.createFrom().item(true);
            }
            
            log.info("🧭 Initializing station running maps from system session: {}", sessionId);
            
            // Clear existing running maps
            resetStationRunningCounts();
            resetStationRunningTotals();
            resetStationRunningLockouts();
            
            // The three maps are cleared before the load, so if loading fails below they stay
            // empty instead of keeping their earlier values.
            PackingSessionService packingSessionService = IGuiceContext.get(PackingSessionService.class);
            return packingSessionService.getSession(session, sessionId)
                    .chain(ps -> {
                        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                        // The loaded timesheets are used only for their count in the trace log.
                        return staffTimesheetService.getStaffTimeSheets(session, ps.getId(), -10111)
                                .chain(timesheets -> {
                                    log.trace("📈 Initialized timesheets {}",timesheets.size());
                                    int updated = 0;
                                    for (SessionLine line : ps.getLines()) {
                                        for (Station<?> st : line.getStations()) {
                                            Integer stationNumber = st.getStationNumber();
                                            // A station without a number has no map key, so it is
                                            // skipped and not counted in updated.
                                            if (stationNumber == null) continue;
                                            Integer[] counts = st.getGraderIndexRunningCounts();
                                            // A missing counts array becomes six zero entries, and
                                            // missing totals likewise become six zero doubles.
                                            if (counts == null) counts = new Integer[]{0, 0, 0, 0, 0, 0};
                                            Double[] totals = st.getGraderIndexRunningTotals();
                                            if (totals == null) totals = new Double[]{0d, 0d, 0d, 0d, 0d, 0d};
                                            Integer lockouts = st.getRunningLockoutCount();
                                            if (lockouts == null) lockouts = 0;
                                            // Each station's stored running values are written
                                            // into the map entry for its station number.
                                            setStationIndexRunningCounts(stationNumber, counts);
                                            setStationIndexRunningTotals(stationNumber, totals);
                                            setStationRunningLockouts(stationNumber, lockouts);
                                            updated++;
                                        }
                                    }
                                    log.trace("📈 Initialized running maps for {} stations from session {}", updated, sessionId);
                                    return Uni.createFrom().item(true);
                                });
                    })
                    .replaceWith(true)
                    .onFailure().recoverWithItem(err -> {
                        log.error("❌ Unable to initialize station running maps from session {}", sessionId, err);
                        return true;
                    });
        } catch (Throwable t) {
            log.error("❌ Unexpected error initializing station running maps: {}", t.getMessage(), t);
            return Uni.createFrom().item(true);
        }
    }

    /**
     * Initialize servers for system farms using reactive pattern
     */
    private Uni<Boolean> initializeSystemFarmServers() {
        log.debug("🖥️ Initializing system farm servers...");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> {
            // getAllFarms returns every farm. Only system farms do work in
            // startFarmServersForSystemFarm; all others return false.
            return ((IFarmService) farmService.get()).getAllFarms(session)
                    .chain(allFarms -> {
                        int[] successCount = new int[]{0};
                        
                        // Process farms sequentially using a simple accumulator
                        Uni<Void> seq = Uni.createFrom().voidItem();
                        for (var farm : allFarms) {
                            // Each farm's Uni is chained onto the previous one, so farms run one
                            // at a time in list order. A failure in one farm skips the remaining
                            // farms and reaches the recovery below.
                            seq = seq.chain(() ->
                                    startFarmServersForSystemFarm(session, farm)
                                            .invoke(success -> {
                                                if (Boolean.TRUE.equals(success)) {
                                                    successCount[0]++;
                                                }
                                            })
                                            .replaceWithVoid()
                            );
                        }
                        
                        // The supplier reads the counter only after every farm has run. The result
                        // is true if at least one farm started a shed that had servers. With no
                        // farms, or only non-system farms, the step reports false.
                        return seq.replaceWith(() -> successCount[0] > 0);
                    })
                    .onFailure().recoverWithItem(err -> {
                        log.error("❌ Failed to initialize system farm servers", err);
                        return false;
                    });
        });
    }

    /**
     * Initialize scanners for system farms using reactive pattern
     */
    private Uni<Boolean> initializeSystemFarmScanners() {
        log.debug("🖥️ Initializing system farm scanners...");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> {
            // Farms are read again in a new transaction, so scanner changes are saved onto freshly
            // loaded farm objects, not the ones the server step updated.
            return ((IFarmService) farmService.get()).getAllFarms(session)
                    .chain(allFarms -> {
                        int[] successCount = new int[]{0};
                        
                        // Process farms sequentially using a simple accumulator
                        Uni<Void> seq = Uni.createFrom().voidItem();
                        // Uses the same one-at-a-time chaining as the server step. The result is
                        // true when any farm had at least one scanner in a selected shed.
                        for (var farm : allFarms) {
                            seq = seq.chain(() ->
                                    startFarmScannersForSystemFarm(session, farm)
                                            .invoke(success -> {
                                                if (Boolean.TRUE.equals(success)) {
                                                    successCount[0]++;
                                                }
                                            })
                                            .replaceWithVoid()
                            );
                        }
                        
                        return seq.replaceWith(() -> successCount[0] > 0);
                    })
                    .onFailure().recoverWithItem(err -> {
                        log.error("❌ Failed to initialize system farm scanners", err);
                        return false;
                    });
        });
    }

    /**
     * Start servers for a system farm using reactive pattern
     */
    private Uni<Boolean> startFarmServersForSystemFarm(Mutiny.Session session, Farm<?> farm) {
        // A non-system farm adds nothing to the success count.
        if (!farm.isSystem()) {
            log.debug("⏭️ Skipping non-system farm: {}", farm.getName());
            return Uni.createFrom().item(false);
        }
        
        log.info("🏭 Processing system farm: {} (ID: {})", farm.getName(), farm.getId());
        
        return Uni.createFrom().item(farm.getPackingSheds())
                .chain(packingSheds -> 
                    Multi.createFrom().iterable(packingSheds)
                        .select().where(packingShed -> packingShed.isSystem() || packingSheds.size() == 1)
                        .onItem().transformToUniAndConcatenate(packingShed -> {
		                    // A copy of the shed's list, so the servers left out below stay in the saved farm
		                    final List<Server> serversList = new ArrayList<>(packingShed.getServers());
		
		                    // Initialize COM cache for servers
		                    for (var server : serversList) {
		                        try {
		                            // Servers without a COM port are left untouched here and are
		                            // dropped by the filter below.
		                            if (server != null && server.getConnection() != null && server.getConnection().getComPort() != null) {
		                                ComPortConnection<? extends ComPortConnection<?>> c =
		                                        ComPortConnection.getOrCreate(server.getConnection().getComPort(), ComPortType.Device);
		                                // The copied list holds the same Server objects as the
		                                // shed, so the farm passed to updateFarm sees this
		                                // replaced connection.
		                                server.setConnection(c);
		                                // An open port is disconnected; a closed one is only
		                                // flagged Offline.
		                                if (c.getConnectionPort().isOpen())
		                                    c.disconnect();
		                                else c.setComPortStatus(ComPortStatus.Offline);
		                            }
		                        } catch (Throwable t) {
		                            // A failure on one server is logged and the loop moves on to
		                            // the next. That server can still pass the filter below if it
		                            // has a port.
		                            log.warn("⚠️ Unable to initialize COM cache for a server: {}", t.getMessage());
		                        }
		                    }
		
		                    // Filter servers to keep only those enabled with grader count > 0 and a configured COM port
		                    serversList.removeIf(a -> !a.isEnabled() || a.getGraderCount() == 0 || a.getConnection() == null || a.getConnection().getComPort() == null);
		
		                    // updateFarm needs the "GraderSystem" system and its identity token,
		                    // and it saves the farm together with the connection changes made
		                    // above.
		                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
		                            .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                    .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                            .chain(identityToken ->
		                                                    ((IFarmService) farmService.get())
		                                                            .updateFarm(session, farm.getId(), farm, system, identityToken)
		                                                            .invoke(farmUpdated -> {
		                                                                // Each selected shed overwrites these two IDs, so
		                                                                // with several system sheds the later messages read
		                                                                // the values of the shed processed last.
		                                                                setSystemFarmId(farmUpdated.getId());
		                                                                setSystemPackingShedId(packingShed.getId());
		                                                            })
		                                                            .call(item -> {
		                                                                UWEServerMessage message = new UWEServerMessage();
		                                                                message.setFarmId(getSystemFarmId());
		                                                                message.setPackshedId(getSystemPackingShedId());
		                                                                // call waits for the returned Uni before the next
		                                                                // stage runs, so this message is sent before the
		                                                                // server check that follows.
		                                                                materialsSendBuffersToMessagingServerPublisher.send(message);
		                                                                return Uni.createFrom().item(item);
		                                                            })
		                                                            .chain(farmUpdated -> {
		                                                                // A shed with no usable servers skips every message
		                                                                // below and yields false.
		                                                                if (!serversList.isEmpty()) {
		                                                                    // Use event-based flow: register servers on host and trigger startup through StartServerComPorts
		                                                                    UWEServerMessage msg = new UWEServerMessage();
		                                                                    msg.setFarmId(farmUpdated.getId());
		                                                                    msg.setPackshedId(packingShed.getId());
		                                                                    // The list is serialized here, before the
		                                                                    // duplicate-port pass below changes any port
		                                                                    // numbers.
		                                                                    msg.getData().put("servers", writeValueAsString(serversList));
		                                                                    log.debug("🖥️ Prepared server list for packing shed: {} ({} servers)", packingShed.getName(), serversList.size());
		
		                                                                    // Sent before the per-port registrations in the loop
		                                                                    // below.
		                                                                    startServerComPortsPublisher.send(msg);
		
		                                                                    // Register Server ports only once per COM port
		                                                                    Set<Integer> startedPorts = new HashSet<>();
		                                                                    // Example: servers on ports 3, 3 and 4 register port
		                                                                    // 3 for the first server and port 4 for the third.
		                                                                    // The second port-3 server has its port set to 0 and
		                                                                    // is not registered.
		                                                                    for (Server server : serversList) {
		                                                                        if (!startedPorts.contains(server.getConnection().getComPort())) {
		                                                                            startedPorts.add(server.getConnection().getComPort());
		                                                                            UWEServerMessage serverMessage = new UWEServerMessage();
		                                                                            serverMessage.setFarmId(getSystemFarmId());
		                                                                            serverMessage.setPackshedId(getSystemPackingShedId());
		                                                                            serverMessage.getData().put("server", server);
		                                                                            registerComPortPublisher.send(serverMessage);
		                                                                        } else {
		                                                                            log.warn("Invalid server detected with duplicate com port - {}", server.getConnection().getComPort());
		                                                                            server.getConnection().setComPort(0);
		                                                                        }
		                                                                    }
		
		                                                                    // After starting servers, discover current session (DB operation) reactively
		                                                                    ISessionMetaDataService sessionMetaDataService = IGuiceContext.get(ISessionMetaDataService.class);
		                                                                    // Runs in the same session as the farm update, after
		                                                                    // the messages above have been sent. It records the
		                                                                    // shed's current session and may start the GST task
		                                                                    // group.
		                                                                    return sessionMetaDataService.getCurrentSessionMetaData(session, packingShed)
		                                                                            .invoke(meta -> {
		                                                                                // Overwritten for each shed with servers, like the
		                                                                                // farm and shed IDs.
		                                                                                setSystemPackingSessionId(meta.getPackingSessionId());
		                                                                                // Preload all season session metadata asynchronously (non-blocking)
		                                                                                try {
		                                                                                    // The preload is only scheduled here; this chain
		                                                                                    // does not wait for it to finish.
		                                                                                    preloadSeasonSessionsAsync(packingShed);
		                                                                                } catch (Throwable t1) {
		                                                                                    log.warn("⚠️ Could not schedule season sessions preload: {}", summarizeException(t1));
		                                                                                }
		                                                                                // Only start the GST task group if the current session is in STARTED state
		                                                                                try {
		                                                                                    // Compares the stored status string with the enum
		                                                                                    // constant's toString value.
		                                                                                    if (meta.getStatus().equals(PackingSessionStatus.PackingSessionStarted.toString())) {
		                                                                                        UWEServerMessage gstMessage = new UWEServerMessage();
		                                                                                        gstMessage.setFarmId(getSystemFarmId());
		                                                                                        gstMessage.setPackshedId(getSystemPackingShedId());
		                                                                                        gstMessage.setPackingSessionId(meta.getPackingSessionId());
		                                                                                        requestGSTStartTaskGroupPublisher.send(gstMessage);
		                                                                                        log.info("📣 Current session is STARTED - requested GST task group start for session {}", meta.getPackingSessionId());
		                                                                                    } else {
		                                                                                        log.debug("ℹ️ Current session is not started (status: {}), skipping GST task group request", meta != null ? meta.getStatus() : null);
		                                                                                    }
		                                                                                } catch (Throwable t1) {
		                                                                                    log.error("❌ Failed to publish RequestGSTStartTaskGroup: {}", t1.getMessage(), t1);
		                                                                                }
		                                                                            }).replaceWith(true);
		                                                                }
		                                                                // Reached only when the filtered server list is
		                                                                // empty.
		                                                                return Uni.createFrom().item(false);
		                                                            })
		                                            ))
		                            );
		                }).collect().asList().onItem().transform(results -> results.stream().anyMatch(Boolean::booleanValue))
                );
    }

    /**
     * Start scanners for a system farm using reactive pattern
     */
    private Uni<Boolean> startFarmScannersForSystemFarm(Mutiny.Session session, Farm<?> farm) {
        if (!farm.isSystem()) {
            log.debug("⏭️ Skipping non-system farm: {}", farm.getName());
            return Uni.createFrom().item(false);
        }
        
        log.info("🏭 Processing system farm: {} (ID: {})", farm.getName(), farm.getId());
        
        // Uses the same shed selection as the server path: system sheds, or the lone shed of a
        // single-shed farm.
        return Uni.createFrom().item(farm.getPackingSheds())
                .chain(packingSheds -> 
                    Multi.createFrom().iterable(packingSheds)
                        .select().where(packingShed -> packingShed.isSystem() || packingSheds.size() == 1)
                        .onItem().transformToUniAndConcatenate(packingShed -> {
                            // This is the shed's own list, not a copy, so the status and ID
                            // changes below are part of the farm passed to updateFarm.
                            ArrayList<UWEGraderScannerDefinition> scannersList = packingShed.getScanners();
		
		                    // Initialize COM cache for scanners
		                    for (var scanner : scannersList) {
		                        // An exception here fails this shed's Uni. Through the scanner
		                        // step's recovery, that makes the whole step return false.
		                        ComPortConnection<? extends ComPortConnection<?>> c =
		                                ComPortConnection.getOrCreate(scanner.getComPort(), ComPortType.Device);
		                        // The status is read before the disconnect or Offline flag below,
		                        // so the saved status is the port's state as it was found.
		                        scanner.setComPortStatus(c.getComPortStatus().toString());
		                        scanner.setStatus(c.getComPortStatus().toString());
		                        // The scanner takes the connection's ID, so scanners on the same
		                        // port share one ID.
		                        scanner.setId(c.getId());
		                        if (c.getConnectionPort().isOpen())
		                            c.disconnect();
		                        else c.setComPortStatus(ComPortStatus.Offline);
		                    }
		                    // Save the scanner information back to the database
		                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
		                            .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                    .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                            .chain(identityToken ->
		                                                    ((IFarmService) farmService.get())
		                                                            .updateFarm(session, farm.getId(), farm, system, identityToken)
		                                                            .chain(farmUpdated -> {
		                                                                // Do not clobber system packing shed context here
		                                                                if (!scannersList.isEmpty()) {
		                                                                    // Register scanners on host via messaging. Send each port individually.
		                                                                    for (UWEGraderScannerDefinition def : scannersList) {
		                                                                        // Each scanner is guarded on its own, so one failed
		                                                                        // send does not stop the rest.
		                                                                        try {
		                                                                            UWEServerMessage reg = new UWEServerMessage();
		                                                                            reg.setFarmId(farmUpdated.getId());
		                                                                            reg.setPackshedId(packingShed.getId());
		                                                                            Map<String,Object> scanner = new HashMap<>();
		                                                                            // The server path sends the Server object itself,
		                                                                            // but a scanner is sent as a plain map holding its
		                                                                            // port and optional flow.
		                                                                            scanner.put("comPort", def.getComPort());
		                                                                            try {
		                                                                                // Optional flow control if ever configured
		                                                                                String flow = def.getFlow();
		                                                                                if (flow != null) {
		                                                                                    scanner.put("flow", flow);
		                                                                                }
		                                                                            } catch (Throwable ignored) {}
		                                                                            reg.getData().put("scanner", scanner);
		                                                                            registerScannerComPortPublisher.send(reg);
		                                                                        } catch (Throwable t) {
		                                                                            log.warn("⚠️ Unable to publish RegisterScannerComPort for scanner: {} - {}", def, t.getMessage());
		                                                                        }
		                                                                    }
		                                                                    log.debug("🖨️ Initiated RegisterScannerComPort for packing shed: {} ({} scanners)", packingShed.getName(), scannersList.size());
		                                                                    // True whenever the shed has scanners, even if every
		                                                                    // send failed.
		                                                                    return Uni.createFrom().item(true);
		                                                                }
		                                                                return Uni.createFrom().item(false);
		                                                            })
		                                            ))
		                            );
                        })
                        .collect().asList().onItem().transform(results -> results.stream().anyMatch(Boolean::booleanValue))
                );
    }

    /**
     * Build a concise, human-friendly summary of an exception chain.
     * Limits depth to avoid huge logs and includes message where present.
     */
    private static String summarizeException(Throwable t)
    {
        // A null throwable gives a placeholder instead of an empty string.
        if (t == null)
        {
            return "<no exception>";
        }
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        Throwable current = t;
        // At most five levels are printed, which also stops a cause cycle from looping forever.
        while (current != null && depth < 5)
        {
            if (depth > 0)
            {
                sb.append(" -> caused by: ");
            }
            // Example: RuntimeException("load") caused by an IOException with no message gives
            // "RuntimeException: load -> caused by: IOException".
            sb.append(current.getClass().getSimpleName());
            String msg = current.getMessage();
            if (msg != null && !msg.isBlank())
            {
                sb.append(": ").append(msg);
            }
            current = current.getCause();
            depth++;
        }
        return sb.toString();
    }

    /**
     * Preload all packing sessions of the current season for the given pack shed, one after another.
     * Uses executeBlocking to avoid blocking the Vert.x event loop.
     */
    private void preloadSeasonSessionsAsync(PackingShed<?> shed)
    {
        // A null shed is ignored and nothing is scheduled.
        if (shed == null)
        {
            return;
        }
        // Run on a worker thread so we don't block the event loop
        vertx.executeBlocking(() -> {
            // The worker name is captured only for the warning log. The false passed with this
            // task lets Vert.x run it without queueing it behind other blocking tasks of the same
            // context.
            final String worker = Thread.currentThread().getName();
            // Read on the worker when the task runs, not when it was scheduled.
            final int currentSeason = getCurrentSeason();
            Mutiny.SessionFactory sessionFactory = com.guicedee.client.IGuiceContext.get(org.hibernate.reactive.mutiny.Mutiny.SessionFactory.class);
            ISessionMetaDataService sessionMetaDataService = com.guicedee.client.IGuiceContext.get(ISessionMetaDataService.class);
            PackingSessionService packingSessionService = com.guicedee.client.IGuiceContext.get(PackingSessionService.class);
            try
            {
                // The preload runs inside this try: this worker thread waits for the transaction
                // Uni to end, so a failure lands in the catch below.
                return sessionFactory.withTransaction(session ->
                        sessionMetaDataService.getPackingShedSessionMetaData(session, shed.getId())
                                .chain(list -> {
                                    java.util.List<PackingSessionMetaDataDTO> filtered = new java.util.ArrayList<>(list);
                                    // Keeps only entries whose season equals the current season.
                                    // Null entries and entries with no season are dropped.
                                    filtered.removeIf(m -> m == null || m.getPackingSessionSeason() == null || !java.util.Objects.equals(m.getPackingSessionSeason(), currentSeason));
                                    // Sessions are loaded one at a time inside the same
                                    // transaction. The collected Booleans are then discarded; only
                                    // the loading matters.
                                    return io.smallrye.mutiny.Multi.createFrom().iterable(filtered)
                                            .onItem().invoke(meta -> log.debug("🔄 Preloading session {} for season {}", meta.getPackingSessionId(), currentSeason))
                                            .onItem().transformToUniAndConcatenate(meta ->
                                                    packingSessionService.getSession(session, meta.getPackingSessionId())
                                                            .onItem().invoke(ps -> log.trace("📦 Loaded session {} into cache", meta.getPackingSessionId()))
                                                            .replaceWith(true)
                                            ).collect().asList().replaceWithVoid();
                                })
                ).await().indefinitely();
            }
            catch (Throwable err)
            {
                // The failure is logged and swallowed, so the future completes with null and the
                // fatal branch below does not fire for it.
                log.warn("⚠️ Failed to preload season sessions: {} (worker {})", summarizeException(err), worker);
                // Return null to indicate no result; executeBlocking will treat it as completed with null
                return null;
            }
        }, false).onComplete(ar -> {
            // Only errors thrown before the try, such as a failed service lookup, fail the future
            // and reach this branch.
            if (ar.failed())
            {
                log.fatal("Cannot load sessions listing - ", ar.cause());
            }
        });
    }

    @Override
    public Integer sortOrder()
    {
        // The value IGuicePostStartup orders hooks by. Two below Integer.MAX_VALUE leaves room for
        // two higher values.
        return Integer.MAX_VALUE - 2;
    }
}
