/*
 * Persists the current season session on Vert.x timers once the Guice post-startup phase calls
 * postLoad. One timer runs once 30 seconds after startup, and another repeats every 15 minutes;
 * both hand the work to the injected persist service. Two static flags are shared by every
 * instance. One lets the timers be scheduled only once, and the other drops a tick while an
 * earlier run has not yet completed.
 */
package za.co.seltavia.web.server.implementations;

import com.google.inject.Inject;
import com.guicedee.client.services.lifecycle.IGuicePostStartup;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.sessions.SeasonSessionPersistService;
import za.co.uweassist.config.IUWESystem;

@Log4j2
public class SeasonSessionPersistStartup implements IGuicePostStartup<SeasonSessionPersistStartup>, IUWESystem {
    /**
     * 900,000 ms is 15 minutes between periodic runs.
     */
    private static final long PERIOD_MS = 900_000L;
    private static final long INITIAL_DELAY_MS = 30_000L;
    /**
     * Static, so a second instance reaching postLoad finds it already set and schedules no second
     * pair of timers.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    // Prevents overlapping persistence runs
    private static final AtomicBoolean TICK_RUNNING = new AtomicBoolean(false);

    @Inject
    private Vertx vertx;

    @Inject
    private SeasonSessionPersistService persistService;

    @Override
    public List<Uni<Boolean>> postLoad() {
        startTimer();
        // Returns an already-completed true item, so startup does not wait for any persistence
        // run.
        return List.of(Uni.createFrom().item(() -> true));
    }

    private void startTimer() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // A periodic timer first fires only after one full period, so the one-shot timer below
        // covers the first 15 minutes.
        vertx.setPeriodic(PERIOD_MS, timerId -> runPersist("periodic"));
        vertx.setTimer(INITIAL_DELAY_MS, timerId -> runPersist("initial"));
        log.info("Season session persistence scheduled every {} ms", PERIOD_MS);
    }

    private void runPersist(String reason) {
        // A tick that finds a run still pending is dropped, not queued.
        if (!TICK_RUNNING.compareAndSet(false, true)) {
            log.debug("Season session persistence already running; skipping {}", reason);
            return;
        }
        persistService.persistCurrentSession()
                .subscribe()
                .with(ignore -> {
                    // The flag is cleared in both the success and the failure callback. If the Uni
                    // never completed, every later tick would be skipped.
                    TICK_RUNNING.set(false);
                    log.trace("Season session persistence complete ({})", reason);
                }, err -> {
                    TICK_RUNNING.set(false);
                    log.warn("Season session persistence failed ({}): {}", reason, err.getMessage());
                });
    }

    public Integer sortOrder() {
        return Integer.MAX_VALUE - 1;
    }
}
