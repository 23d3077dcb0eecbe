package za.co.seltavia.web.server.packingsheds;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.constants.actions.PropagationPolicy;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UweServerMessagePropagation;

/**
 * Listener for Created Packing Shed events.
 * <p>
 * This class handles the {@code CreatedPackingShed} event, which is triggered when
 * a new packing shed is created
 * <p>
 * Key features:
 * <ul>
 *   <li>Subscribes to {@code CreatedPackingShed} events</li>
 *   <li>Publishes to packing sheds values</li>
 * </ul>
 */
@Log4j2
public class CreatedPackingShedListener extends DefaultWebServerListener
{
    @Inject
    @Named("PackingShedsListDataFetch")
    private VertxEventPublisher<UWEServerMessage> packingShedsListPublisher;

    @Inject
    @Named("SelectPackingShed")
    private VertxEventPublisher<UWEServerMessage> selectPackingShedPublisher;

    @Inject
    @Named("CreateServer")
    private VertxEventPublisher<UWEServerMessage> createServerPublisher;

    @Inject
    @Named("PlanFirstSession")
    private VertxEventPublisher<UWEServerMessage> planFirstSessionPublisher;
    
    /**
     * Handles created Packing Shed events from the event bus.
     * <p>
     * This method is annotated with {@code @VertxEventDefinition("CreatedPackingShed")}
     * which ensures it's called when a CreatedPackingShed event is published to the event bus.
     * <p>
     * When an event is received, this method:
     * <ol>
     *   <li>Logs the event reception</li>
     *   <li>Returns a Uni that completes when processing is done</li>
     *   <li>On success, logs success and replies to the original message</li>
     *   <li>On failure, logs the error and fails the original message</li>
     * </ol>
     * See: {@link CreatedPackingShedListener#processCreatedPackingShed(UWEServerMessage)}
     * @param msg The message carrying the UWEServerMessage with the event data
     * @return A Uni that completes when the event processing is done
     * @see VertxEventDefinition
     */
    @VertxEventDefinition("CreatedPackingShed")
    public Uni<Void> handleCreatedPackingShed(Message<UWEServerMessage> msg)
    {
        // No transaction is opened; this listener only republishes and reads nothing from the
        // database.
        log.info("🔔 Created packing shed event received");
        return processCreatedPackingShed(msg.body())
                    .onItem()
                    .invoke(() -> {
                        log.info("✅ Successfully processed created packing shed event");
                        msg.reply("success");
                    })
                    .onFailure()
                    .invoke(err -> {
                        log.error("❌ Failed to process created packing shed event",
                                                       err);
                                               msg.fail(500,
                                                       "CreatedPackingShed - " + err.getMessage());
                                           });
                              
    }

    /**
     * Publishes updates to existing components to know which packing shed is being updated.
     * Publishes:
     * <ul>
     *   <li>{@code PackingShedsListDataFetch}</li>
     *   <li>{@code SelectPackingShed}</li>
     *   <li>{@code CreateServer} for servers 1 to 4</li>
     *   <li>{@code PlanFirstSession}</li>
     * </ul>
     * @param msg The {@link UWEServerMessage} containing the event data
     * @return A Uni that completes when processing is done
     */
    private Uni<Void> processCreatedPackingShed(UWEServerMessage msg)
    {
        log.debug("📋 Processing created packing shed event");

        // Extract data from the event
        var datas = msg.getData();
        // The name is read only for the final log line, but a missing name throws here before
        // anything is published and surfaces as an exception instead of a failed Uni.
        var packingShedName = datas.get("packingShedName")
                                   .toString();

        msg.setSuccess(true);

        // Publish update to packing sheds list page
        log.debug("📤 Publishing packing sheds list update");
        // The same message instance goes to both list and selection pages, so each receiver sees
        // the success flag set just above.
        packingShedsListPublisher.publish(msg);

        // Publish update to select packing shed page
        log.debug("📤 Publishing select packing shed update");
        selectPackingShedPublisher.publish(msg);

        // After creating the shed, create server nodes for the shed by sending CreateServer events
        try
        {
            // Exactly four servers, numbered 1 to 4, are requested for every new shed.
            for (int serverNumber = 1; serverNumber <= 4; serverNumber++)
            {
                UWEServerMessage serverEvent = new UWEServerMessage();
                UweServerMessagePropagation.populate(msg, serverEvent, PropagationPolicy.SET_IF_ABSENT);
                serverEvent.setFarmId(msg.getFarmId());
                serverEvent.setPackshedId(msg.getPackshedId());
                // Group delivery is forced so every client watching the shed sees the new servers,
                // regardless of how the request was sent.
                serverEvent.setSendToGroup(true);

                var data = new HashMap<String,Object>();
                // Each server starts on COM port 0 as a device-type connection.
                data.put("server", new Server()
                        .setServerNumber(serverNumber)
                        .setConnection(new ComPortConnection(0, ComPortType.Device))
                );
                serverEvent.setData(data);

                log.debug("📤 Publishing CreateServer event for serverNumber={}", serverNumber);
                createServerPublisher.publish(serverEvent);
            }
        }
        catch (Exception e)
        {
            // A publish failure is logged and swallowed, so PlanFirstSession is still attempted
            // and the sender still receives success.
            log.error("❌ Failed publishing CreateServer events for new packing shed", e);
        }

        // Initiate the first session planning for the new packing shed
        try
        {
            log.debug("📤 Publishing PlanFirstSession after created packing shed");
            // Published after the CreateServer events; event-bus delivery order across addresses
            // is not guaranteed, so planning should not assume the servers exist yet.
            planFirstSessionPublisher.publish(msg);
        }
        catch (Exception e)
        {
            log.error("❌ Failed publishing PlanFirstSession after created packing shed", e);
        }

        msg.setSuccess(true);

        log.info("✅ Successfully processed created packing shed: {}",
                packingShedName);
        return Uni.createFrom().voidItem();
    }
}
