/*
 * Processes a CreateServer message inside one transaction. After resolving the enterprise, the
 * GraderSystem system and its token, it loads the farm and the message's packing shed, takes the
 * Server object from the message data and fills in a server number if needed. The server's COM
 * port is written back into the message data under comPort before the scanner check, so the same
 * message later published to RegisterComPort carries it. The FarmUpdate and RegisterComPort
 * publishes happen only when no scanner shares the port, and in that order. The caller is replied
 * "success" or failed with code 500.
 */
package za.co.seltavia.web.server.servers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;

/*

  Handles the CreateServer event: assigns a server number if none is set, rejects servers
  whose COM port is already used by a scanner, then delegates the change to AddServerAction
  through the FarmUpdate publisher and triggers COM port registration via RegisterComPort.

*/
public class CreateServerListener extends DefaultWebServerListener
{
  private static final Logger log = LogManager.getLogger(CreateServerListener.class);

  @Inject private IFarmService<?> farmService;


  /**
   * Receives the whole incoming message, including the comPort entry added in processServer.
   */
  @Inject
  @Named("RegisterComPort")
  private VertxEventPublisher<UWEServerMessage> registerComPortPublisher;
  @Inject
  @Named("FarmUpdate")
  private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

  @VertxEventDefinition("CreateServer")
  public Uni<Void> handleCreateServer(Message<UWEServerMessage> message)
  {
    UWEServerMessage serverMessage = message.body();
    log.info("🖥️ Server save event received for farm: {}, packing shed: {}", 
             serverMessage.getFarmId(), serverMessage.getPackshedId());

    Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    return sessionFactory.withTransaction(session -> processCreateServer(session, serverMessage))
        .onItem().invoke(() -> {
            log.trace("✅ Successfully processed server creation event");
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process server creation event", err);
            message.fail(500, "CreateServer - " + err.getMessage());
        });
  }

  private Uni<Void> processCreateServer(Mutiny.Session session, UWEServerMessage message)
  {
    log.trace("📋 Processing server creation with session: {}", session.hashCode());
    // The enterprise is looked up by application name, then the system and token by the fixed name
    // GraderSystem, then the farm with both. Each step runs only after the previous one yields.
    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
        .chain(enterprise -> 
            IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> 
                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .chain(identityToken -> 
                            farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                .chain(farm -> processServer(session, message, farm))
                        )
                )
        );
  }

  private Uni<Void> processServer(Mutiny.Session session, UWEServerMessage message, Farm<?> farm)
  {
    try {
      PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
      Server newServer = (Server) message.getData().get("server");
      // Null, zero and negative numbers are all replaced, e.g. a server sent with number 0 takes
      // the shed's next server ID.
      if(newServer.getServerNumber() == null || newServer.getServerNumber() <=0) {
        // If getNextServerID throws, including when the shed was not found and is null, the server
        // is numbered 1.
        try { newServer.setServerNumber(packingShed.getNextServerID()); } catch (Exception ignore) { newServer.setServerNumber( 1); }
      }
      Integer comPortSafe = null;
      if (newServer.getConnection() != null) comPortSafe = newServer.getConnection().getComPort();
      // A server with no connection, or a connection with no port, is recorded as comPort 0.
      message.getData().put("comPort", comPortSafe == null ? 0 : comPortSafe);
      log.trace("🔧 Creating new server: {}", newServer);
      return validateServerConflicts(message, packingShed, newServer)
          .chain(isValid -> {
              // A scanner conflict publishes nothing and fails the event.
              if (!isValid) return Uni.createFrom().failure(new IllegalStateException("Scanner COM port conflict: " + newServer.getConnection().getComPort()));
              return createServerWithGraders(message, newServer);
          });
    } catch (Exception e) {
      log.error("❌ Error processing server creation", e);
      return Uni.createFrom().failure(e);
    }
  }

  private Uni<Boolean> validateServerConflicts(UWEServerMessage message, PackingShed<?> packingShed, Server newServer) {
    return Uni.createFrom().item(() -> {
      // Returns false at the first scanner on the same port; a scanner with a null port throws,
      // and the Uni fails.
      for (UWEGraderScannerDefinition scanner : packingShed.getScanners()) {
        // A server with no connection has no port, so no scanner conflicts with it.
        if (newServer.getConnection() != null && scanner.getComPort().equals(newServer.getConnection().getComPort())) {
          log.warn("⚠️ Scanner COM port conflict: {}", newServer.getConnection().getComPort());
          return false;
        }
      }
      // Also reached when the shed has no scanners.
      return true;
    });
  }

  private Uni<Void> createServerWithGraders(UWEServerMessage message, Server newServer) {
    return Uni.createFrom().voidItem()
        .invoke(() -> {
          try {
              FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
              fia.setFarmAction(FarmAction.AddServerAction);
              fia.addProperty("server", writeValueAsString(newServer));
              // FarmUpdate is published before RegisterComPort. If serialization or this publish
              // throws, RegisterComPort is never published and the event fails.
              farmUpdatePublisher.publish(fia);
              registerComPortPublisher.publish(message);
              log.info("📤 Delegated server creation to AddServerAction for serverNumber={} (migrated from listener)", newServer.getServerNumber());
          } catch (Exception e) {
              log.error("❌ Failed to delegate server creation", e);
              // The error is rethrown as a RuntimeException so invoke yields a failed Uni, and the
              // handler fails the message with code 500.
              throw new RuntimeException(e);
          }
        });
  }
}
