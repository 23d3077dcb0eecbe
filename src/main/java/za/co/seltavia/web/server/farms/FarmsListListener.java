package za.co.seltavia.web.server.farms;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.FarmListDTO;

/**
 * Listener for handling farm list events with reactive session integration.
 */
@Log4j2
public class FarmsListListener extends DefaultWebServerListener
{

	@Inject
	@Named("DataToWebClient")
	private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

	/**
	 * Handles farm list data fetch events.
	 * This listener is triggered when a data fetch is requested for the farm list.
	 *
	 * @param message The Vert.x event message containing the UWEServerMessage
	 * @return Uni<Void> that completes when the event has been processed
	 */
	@VertxEventDefinition("FarmListDataFetch")
	public Uni<Void> handleFarmListDataFetch(Message<UWEServerMessage> message)
	{
		log.info("🔔 Farm list data fetch event received");

		// Get reactive session factory
		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

		// Start a reactive transaction and process the event
		return sessionFactory.withTransaction(session -> {
					// Extract message data
					UWEServerMessage serverMessage = message.body();
					return processFarmsList(session, serverMessage);
				})
				.onItem().invoke(() -> {
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process farm list data fetch event", err);
					message.fail(500, "FarmListDataFetch - " + err.getMessage());
				});
	}

	private Uni<Void> processFarmsList(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("🔄 Processing farms list with session: {}", session.hashCode());

		// Get required services
		IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

		// Get all farms
		return farmService.getAllFarms(session)
				.map(farms -> {
					// Sort farms by name
					farms.sort(Comparator.comparing(Farm::getName));
					return farms;
				})
				.chain(farms -> {
					log.debug("✅ Retrieved {} farms", farms.size());

					try {
						// Prepare message for web client
						message.setSuccess(true);
						// The incoming data is replaced, so only socketId, listener-name and data
						// are sent on.
						message.setData(new HashMap<>());

						// Transfer socket ID
						message.getData().put("socketId", message.getSocketId());
						message.getData().put("listener-name",UWEWebSocketGroups.FarmListWebUpdates.toString());

						// Convert to DTOs for the client
						List<FarmListDTO> farmListDTO = TypeMappings.INSTANCE.toFarmsList(farms);
						message.getData().put("data", farmListDTO);

						// Set group for broadcasting
						message.setSendToGroup(true);
						message.setGroupName(UWEWebSocketGroups.FarmListWebUpdates.toString());

						log.debug("📤 Publishing farm list with {} farms to web client", farms.size());

						// Publish to web client
						dataToWebClientPublisher.publish(message);

						return Uni.createFrom().voidItem();
					} catch (Exception e) {
						log.error("❌ Error preparing farm list data", e);
						// Turns a preparation error into a failed Uni so the handler replies with
						// 500.
						return Uni.createFrom().<Void>failure(e);
					}
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process farms list", err);
				});
	}
}
