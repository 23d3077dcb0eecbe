package za.co.seltavia.web.server.packingsheds;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.dashboards.DashboardTypes;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Web Server listener for Dashboard Configuration operations.
 * Handles UWEServerMessage events for dashboard configuration requests.
 */
@Log4j2
public class DashboardConfigListener extends DefaultWebServerListener {

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Handles dashboard config data fetch events.
     *
     * @param message the message containing UWEServerMessage
     * @return Uni of Void indicating completion
     */
    @VertxEventDefinition("DashboardConfigDataFetch")
    public Uni<Void> handleDashboardConfigDataFetch(Message<UWEServerMessage> message) {
        log.info("🔔 Dashboard config data fetch event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The body is read inside the transaction, so the publish and reply both happen before the
        // transaction commits; the reply is sent only if the chain completes with an item.
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.debug("🏛️ Processing dashboard config with session: {}", session.hashCode());
                    return processDashboardConfigDataFetch(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed dashboard config data fetch event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process dashboard config data fetch event", err);
                    message.fail(500, "DashboardConfigDataFetch - " + err.getMessage());
                });
    }

    /**
     * Processes dashboard config data fetch logic.
     *
     * @param session the Hibernate Reactive session
     * @param message the UWEServerMessage containing farm and dashboard configuration data
     * @return Uni of Void containing the processed result
     */
    private Uni<Void> processDashboardConfigDataFetch(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing dashboard config data fetch with session: {}", session.hashCode());

        // A null farm does not throw here; it is checked in the chain and turned into a failed Uni
        // so the transaction rolls back.
        return farmService.getFarm(session, message.getFarmId(), null)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return failure(message, "Farm not found");
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                        return failure(message, "Packing shed not found");
                    }

                    // Exceptions from resolveDashboardConfig, such as a malformed query string or
                    // a missing monitor, become a failed Uni rather than escaping the lambda.
                    try {
                        DashboardConfig returnable = resolveDashboardConfig(message, packingShed);

                        // Update the message with the successful result
                        message.setSuccess(true);
                        message.setSendToGroup(false);
                        // The incoming message is mutated in place and reused as the reply
                        // payload, so its other fields go back to the web client unchanged.
                        message.getData().put("listener-name", "dashboard-config-service");
                        // When no URL or dashboard matched, the resolved config is the shed's
                        // default config, which every shed holds.
                        message.getData().put("data", returnable);

                        // Publish to web client
                        log.debug("📤 Publishing dashboard config data");
                        dataToWebClientPublisher.publish(message);

                        log.info("✅ Successfully processed dashboard config for packing shed: {}",
                                packingShed.getName());
                        return Uni.createFrom().voidItem();

                    } catch (Exception e) {
                        log.error("❌ Error processing dashboard config", e);
                        return failure(message, e.getMessage());
                    }
                });
    }

    /**
     * Resolves the appropriate dashboard configuration based on the request.
     *
     * @param message the request message
     * @param packingShed the packing shed entity
     * @return the resolved DashboardConfig
     */
    private DashboardConfig resolveDashboardConfig(UWEServerMessage message, PackingShed<?> packingShed) {
        // Resolution order is URL query first, then explicit dashboard/monitor/slide fields, then
        // the shed's default config; each later step runs only while the result is still null.
        DashboardConfig returnable = null;

        // Try to resolve from URL first
        if (message.getData().containsKey("url")) {
            Map<String, Object> urlData = (Map<String, Object>) message.getData().get("url");
            String hrefData = urlData.get("href").toString();

            // Only hrefs containing this dashboard prefix are parsed; any other URL falls through
            // to the next strategy.
            if (hrefData.contains("https://local-client.example/dashboard?monitor")) {
                String search = urlData.get("search").toString();
                // Drops the leading "?" from the search string, so "?monitor=2&slide=ngb-slide-1"
                // becomes "monitor=2&slide=ngb-slide-1".
                search = search.substring(1, search.length());
                String[] keyValues = search.split("&");
                Map<String, String> paramsMap = new HashMap<>();
                Map<String, String> slidesMap = new HashMap<>();

                for (String keyValue : keyValues) {
                    if (keyValue.startsWith("monitor=")) {
                        // A pair with no value, such as "monitor=", splits into a single element,
                        // and split[1] then throws.
                        String[] split = keyValue.split("=");
                        paramsMap.put(split[0], split[1]);
                    } else if (keyValue.startsWith("slide=")) {
                        String[] split = keyValue.split("=");
                        // Strips the carousel prefix, so "slide=ngb-slide-3" stores "3".
                        slidesMap.put(split[0], split[1].replace("ngb-slide-", ""));
                    }
                }

                // A URL without a monitor parameter passes null here, and Integer.valueOf then
                // throws NumberFormatException.
                Integer monitorNumber = Integer.valueOf(paramsMap.get("monitor"));
                Monitor monitor = packingShed.getMonitor(monitorNumber);
                ArrayList<DashboardConfig> dashboardConfigs = new ArrayList<>(monitor.getSlideshow());

                if (slidesMap.containsKey("slide")) {
                    Integer slideNumber = Integer.valueOf(slidesMap.get("slide"));
                    // An out-of-range slide index falls back to the first slide. Negative indexes
                    // are not checked.
                    if (monitor.getSlideshow().size() > slideNumber) {
                        returnable = dashboardConfigs.get(slideNumber);
                    } else if (!dashboardConfigs.isEmpty()) {
                        returnable = dashboardConfigs.get(0);
                    }
                } else if (!dashboardConfigs.isEmpty()) {
                    returnable = dashboardConfigs.get(0);
                }
            }
        }

        // If still null, try to resolve from dashboard data
        if (returnable == null && message.getData().containsKey("dashboard") &&
            packingShed != null && message.getData().containsKey("monitor")) {

            // Unlike the URL branch, an out-of-range slide here leaves the result null, and no
            // slide key selects nothing. The default config then applies.
            Integer monitorNumber = Integer.valueOf(message.getData().get("monitor").toString());
            Monitor monitor = packingShed.getMonitor(monitorNumber);
            ArrayList<DashboardConfig> dashboardConfigs = new ArrayList<>(monitor.getSlideshow());

            if (message.getData().containsKey("slide")) {
                Integer slideNumber = Integer.valueOf(message.getData().get("slide").toString());
                if (dashboardConfigs.size() > slideNumber) {
                    returnable = dashboardConfigs.get(slideNumber);
                }
            }
        }

        // If still null, use default config
        if (returnable == null && packingShed != null) {
            // The shed's default config object is changed in place by setType, not a copy.
            returnable = packingShed.getDefaultConfig();
            if (message.getData().containsKey("sessionstorage")) {
                Map<String, Object> ss = (Map<String, Object>) message.getData().get("sessionstorage");
                if (ss.containsKey("scaleOrBarcode")) {
                    // Any value other than exactly "Scale" selects Barcode, including "scale" in a
                    // different case.
                    if (!"Scale".equals(ss.get("scaleOrBarcode").toString())) {
                        returnable.setType(DashboardTypes.Barcode);
                    } else {
                        returnable.setType(DashboardTypes.Scales);
                    }
                }
            }
        }

        return returnable;
    }

    /**
     * Creates a failed Uni carrying the given error message.
     *
     * @param message the original request message
     * @param errorMessage the error message to send
     * @return Uni of Void containing the error result
     */
    private Uni<Void> failure(UWEServerMessage message, String errorMessage) {
        // The message argument is not used. Nothing is published; the error is
        // only carried as a failed Uni.
        return Uni.createFrom().failure(new RuntimeException(errorMessage));
    }
}
