/*
 * Answers a GradersSelectListDataFetch bus request with the enabled graders of a packing shed,
 * sorted by grader number and marked unselected, for a selection list on the web side. The handler
 * opens a reactive transaction. processGradersSelectList checks the farm and packshed ids,
 * resolves the enterprise, the grader system and its token, then loads the farm and shed and
 * publishes the list under the GradersSelectListWebUpdates listener name. The bus reply is
 * "success" whenever processing ends with an item, including every early stop.
 */
package za.co.seltavia.web.server.graders;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;

@Log4j2
public class GradersSelectListListener extends DefaultWebServerListener {

    /**
     * Publisher injected under the name "DataToWebClient" that carries the list to web clients.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;

    /**
     * Only a failed Uni reaches message.fail with code 500, for example a failed enterprise,
     * system or token lookup.
     */
    @VertxEventDefinition("GradersSelectListDataFetch")
    public Uni<Void> handleGradersSelectListDataFetch(Message<UWEServerMessage> message) {
        log.info("🔔 Graders select list data fetch event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processGradersSelectList(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process graders select list data fetch", err);
            message.fail(500, "GradersSelectListDataFetch - " + err.getMessage());
        });
    }

    private Uni<Void> processGradersSelectList(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing graders select list for session: {}", session.hashCode());

        // Both ids are checked before any lookup; a null one ends with an empty item and a
        // "success" reply.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        if (message.getPackshedId() == null) {
            log.warn("⚠️ Packshed ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Each lookup must succeed before the next one starts, and the farm is read only after the
        // token is resolved. The onFailure logger at the end is attached only to the farm step, so
        // a failure in the first three lookups is logged by the handler alone.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                        farmService.getFarm(session, message.getFarmId(), null)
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

                                    // The graders are copied first, so removeIf and sort change
                                    // only the copy. Any exception in this block is logged and
                                    // turned into an empty item, so nothing is published and the
                                    // bus still replies "success".
                                    try {
                                        // Get all graders from the packing shed
                                        List<Grader> graders = new ArrayList<>(packingShed.getAllGraders());
                                        
                                        // Filter only enabled graders for selection
                                        graders.removeIf(grader -> !grader.isEnabled());
                                        
                                        // Sort by grader number for consistent ordering
                                        graders.sort(Comparator.comparing(Grader::getGraderNumber));

                                        // The count logged and published is taken after filtering:
                                        // a shed with 6 graders, 2 of them disabled, gives a list
                                        // of 4 ordered by grader number.
                                        log.debug("📋 Found {} enabled graders in packing shed", graders.size());

                                        // The incoming data map is replaced, so request keys are
                                        // dropped.
                                        message.setSuccess(true);
                                        message.setData(new HashMap<>());
                                        // Unlike GradersListListener, sendToGroup and the group
                                        // name are left as they arrived, so a direct request keeps
                                        // its socketId in the data and stays a direct send.
                                        if (!message.isSendToGroup()) {
                                            message.getData().put("socketId", message.getSocketId());
                                        }
                                        message.getData().put("listener-name", UWEWebSocketGroups.GradersSelectListWebUpdates.toString());
                                        // The mapper's DTO list is changed in place after mapping,
                                        // and that same list is stored under "data".
                                        var listDTOS = TypeMappings.INSTANCE.toGradersList(graders);
                                        // Set selected to false by default for select list
                                        listDTOS.forEach(dto -> dto.setSelected(false));
                                        message.getData().put("data", listDTOS);
                                        
                                        log.debug("📤 Publishing graders select list to web client");
                                        dataToWebClient.publish(message);
                                        log.trace("✅ Successfully processed graders select list with {} graders", graders.size());

                                        return Uni.createFrom().voidItem();

                                    } catch (Exception e) {
                                        log.error("❌ Error processing graders select list: {}", e.getMessage(), e);
                                        return Uni.createFrom().voidItem();
                                    }
                                })
                                                .onFailure().invoke(err ->
                                                        log.error("❌ Error processing graders select list: {}", err.getMessage(), err)
                                                ))));
    }
}
