package za.co.seltavia.web.server.farms;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Comparator;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.FarmDTO;
import za.co.uweassist.web.dto.ServerDTO;

/**
 * Listener for handling farm data fetch events with reactive session integration.
 */
@Log4j2
public class FarmDTOListener extends DefaultWebServerListener {

    @Inject
    private IFarmService<?> farmService;

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Handles farm data fetch events.
     * This listener is triggered when a data fetch is requested for a specific farm.
     *
     * @param message The Vert.x event message containing the UWEServerMessage
     * @return Uni<Void> that completes when the event has been processed
     */
    @VertxEventDefinition("FarmDataFetch")
    public Uni<Void> handleFarmDataFetch(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();

        // Get reactive session factory
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Start a reactive transaction and process the event
        return sessionFactory.withTransaction(session ->
                        processFarmDataFetch(session, serverMessage)
                ).onItem().invoke(() -> {
                    // Log success and acknowledge the message
                    log.trace("✅ Successfully processed pack instructions list data fetch event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process pack instructions list data fetch event", err);
                    message.fail(500, "FarmDataFetch - " + err.getMessage());
                });
    }

    /**
     * Processes the farm data fetch with a Hibernate reactive session.
     *
     * @param session The Hibernate reactive session
     * @param message The UWEServerMessage containing farm ID
     * @return Uni<Void> that completes when the data has been processed
     */
    private Uni<Void> processFarmDataFetch(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing farm data fetch with session: {}", session.hashCode());

        // Get required services
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Build the reactive chain
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        // Get the system
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        // Get system token and fetch farm
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                                .chain(farm -> {
                                                                    // Convert to DTOs
                                                                    try {
                                                                        FarmDTO farmDTO = TypeMappings.INSTANCE.toFarmDTO(farm);
                                                                        // Removes soft-deleted pack instructions; a null
                                                                        // deleted flag throws on unboxing and lands in the
                                                                        // catch below.
                                                                        farmDTO.getPackInstructions().removeIf(packInstructionDTO -> packInstructionDTO.getDeleted());

                                                                        for (za.co.uweassist.web.dto.PackingShedDTO packingShed : farmDTO.getPackingSheds()) {
                                                                            // Sorts servers by server number so clients get a
                                                                            // stable order; a null number throws here.
                                                                            packingShed.getServers().sort(Comparator.comparing(ServerDTO::getServerNumber));
                                                                        }
                                                                        // Prepare message for web client
                                                                        message.getData().put("listener-name", "FarmDataFetch");
                                                                        // The request message is reused as the outgoing
                                                                        // payload and broadcast to the FarmDataFetch group.
                                                                        message.getData().put("data", farmDTO);
                                                                        message.setSendToGroup(true);
                                                                        message.setGroupName("FarmDataFetch");

                                                                        dataToWebClientPublisher.publish(message);

                                                                        log.trace("✅ Successfully processed pack instructions list for farm: {}", farm.getName());
                                                                    } catch (Exception e) {
                                                                        // Mapping errors (an unknown farm included) fail
                                                                        // the event, as nothing was published.
                                                                        log.error("❌ Error processing pack instructions list", e);
                                                                        return Uni.createFrom().failure(e);
                                                                    }

                                                                    return Uni.createFrom().voidItem();
                                                                })
                                                )
                                )
                );
    }
}
