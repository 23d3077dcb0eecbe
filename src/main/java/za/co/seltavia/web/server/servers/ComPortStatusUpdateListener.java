/*
 * Handles the ComPortStatusUpdate event. In one transaction it resolves the enterprise, then the
 * GraderSystem system and its token, loads the farm with them and finds the message's packing
 * shed. The newStatus value from the message data is mapped to a ComPortStatus, with Idle treated
 * as Silent. That status is set on the connection of the first server in the shed that uses the
 * message's COM port. The updated server is then published on FarmUpdate as an AddServerAction,
 * and the caller is replied "success" or failed with code 500.
 */
package za.co.seltavia.web.server.servers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;

public class ComPortStatusUpdateListener extends DefaultWebServerListener
{
  private static final Logger log = LogManager.getLogger(ComPortStatusUpdateListener.class);

  @Inject
  private IFarmService<?> farmService;

  /**
   * Publishes to the FarmUpdate address; here it sends the whole updated server after a status
   * change.
   */
  @Inject
  @Named("FarmUpdate")
  private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

  @SuppressWarnings("unchecked")
  @VertxEventDefinition("ComPortStatusUpdate")
  public Uni<Void> handleComPortStatusUpdate(Message<UWEServerMessage> message)
  {
    UWEServerMessage serverMessage = message.body();
    log.trace("📡 COM port status update received for farm: {}, packing shed: {}", 
              serverMessage.getFarmId(), serverMessage.getPackshedId());

    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
    Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    
    // The enterprise is found by application name, and both the system and its token are looked up
    // by the fixed name GraderSystem. A failure at any step skips the rest and reaches onFailure.
    return sessionFactory.withTransaction(session -> 
        enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(enterprise -> 
                IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                    .chain(system -> 
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> 
                                processStatusUpdate(session, serverMessage, system, identityToken)
                            )
                    )
            )
    ).onItem().invoke(() -> {
        log.trace("✅ Successfully processed scanner COM port status update");
        message.reply("success");
    }).onFailure().invoke(err -> {
        log.error("❌ Failed to process scanner COM port status update", err);
        // The failure text is e.g. "ComPortStatusUpdate - Packing shed not found".
        message.fail(500, "ComPortStatusUpdate - " + err.getMessage());
    });
  }

  private Uni<Void> processStatusUpdate(Mutiny.Session session, UWEServerMessage message, 
                                       ISystems<?, ?> system, UUID... identityTokens)
  {
    log.trace("📋 Processing scanner status update with session: {}", session.hashCode());
    
    // The single token from the handler arrives here as the one-element varargs identityTokens
    // array.
    return farmService.getFarm(session, message.getFarmId(), system, identityTokens)
        .chain(farm -> {
            try {
                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                if (packingShed == null) {
                    log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                    return Uni.createFrom().failure(new RuntimeException("Packing shed not found"));
                }
                
                // newStatus is read as text; a missing key throws on toString and is caught below.
                String newStatusString = message.getData().get("newStatus").toString();

                // Idle is accepted in any case and with surrounding spaces, e.g. " idle " becomes
                // Silent. Any other value must match a ComPortStatus name exactly, or valueOf
                // throws and the event fails.
                if (newStatusString!= null && newStatusString.trim().equalsIgnoreCase("Idle"))
                {
                  newStatusString = "Silent";
                }
                ComPortStatus newStatus = ComPortStatus.valueOf(newStatusString);
                // The connection is taken from the data map as is; a value of another type throws
                // ClassCastException, which is caught below.
                ComPortConnection<?> connection = (ComPortConnection<?>) message.getData().get("connection");

                if (connection == null) {
                    log.error("❌ Connection data not found in message");
                    return Uni.createFrom().failure(new RuntimeException("Connection data not found"));
                }

                // newStatusString is passed only for logging; the enum value is what gets stored.
                return updatePortStatus(message, packingShed, newStatus, newStatusString, connection);
            } catch (Exception e) {
                log.error("❌ Error processing scanner status update", e);
                return Uni.createFrom().failure(e);
            }
        });
  }

  private Uni<Void> updatePortStatus(UWEServerMessage message, PackingShed<?> packingShed,
                                   ComPortStatus newStatus, String newStatusString, 
                                   ComPortConnection<?> connection)
  {
    // The work runs in invoke on an already completed Uni, so it runs when the chain is
    // subscribed, and an exception thrown inside becomes a failure.
    return Uni.createFrom().voidItem()
        .onItem().invoke(() -> {
            try {
                Server server = null;
                // Find the server whose connection uses this COM port
                for (Server s : packingShed.getServers()) {
                    // The first server on the same COM port wins. A server without a connection
                    // is passed over; one with a null port throws here.
                    if (s.getConnection() != null && s.getConnection().getComPort().equals(connection.getComPort())) {
                        server = s;
                        break;
                    }
                }
                // A missing server only logs a warning; the returned Uni still succeeds and the
                // sender gets "success".
                if (server == null) {
                    log.warn("⚠️ Server not found for COM port: {}", connection.getComPort());
                    return;
                }
                        
                log.trace("🔧 Updating server status for COM port {} to: {}", 
                         connection.getComPort(), newStatusString);
                        
                // The status is set on the server object loaded with the farm, which is the same
                // object serialized below.
                server.getConnection().setComPortStatus(newStatus);
                        
                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                // The status change is sent as an AddServerAction carrying the whole serialized
                // server, not just the port or the status.
                fia.setFarmAction(FarmAction.AddServerAction);
                fia.addProperty("server", writeValueAsString(server));
                farmUpdatePublisher.publish(fia);
                log.trace("✅ Successfully updated status for COM port: {}", connection.getComPort());
            } catch (Exception e) {
                log.error("❌ Failed to update scanner status", e);
                // Wrapping the error in a RuntimeException lets invoke turn it into a failed Uni,
                // which the handler reports with code 500.
                throw new RuntimeException(e);
            }
        });
  }
}
