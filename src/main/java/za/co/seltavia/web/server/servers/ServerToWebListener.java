/*
 * Answers "ServerToWeb" event-bus requests by sending a server description back to the web client.
 * Inside a reactive Hibernate transaction it loads the farm, its packing shed and, when an ID is
 * given, a packing session. It then either looks up the server named by the message's serverId or
 * builds a new one with default serial settings. The chosen server is mapped to a DTO and
 * published on the DataToWebClient channel, reusing the incoming message as the envelope. The
 * event-bus reply is "success" when the chain completes, or a 500 failure carrying the error text.
 */
package za.co.seltavia.web.server.servers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.DataBits;
import com.guicedee.cerial.enumerations.Parity;
import com.guicedee.cerial.enumerations.StopBits;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IPackingSessionService;

@Log4j2
public class ServerToWebListener extends DefaultWebServerListener {

    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;


    @VertxEventDefinition("ServerToWeb")
    public Uni<Void> handleServerToWeb(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();

        log.info("🖥️ Server to web event received for farm: {}, packing shed: {}",
                serverMessage.getFarmId(), serverMessage.getPackshedId());

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The reply and the failure both run after withTransaction completes. invoke passes the
        // item or failure through, so after message.fail the returned Uni still fails with the
        // same error.
        return sessionFactory.withTransaction(session -> processServerToWeb(session, serverMessage))
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed server to web event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process server to web event", err);
                    message.fail(500, "ServerToWeb - " + err.getMessage());
                });
    }

    private Uni<Void> processServerToWeb(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing server to web with session: {}", session.hashCode());

        // A null farm becomes a failure here, which fails the transaction and makes the handler
        // reply 500 with "Farm not found".
        return farmService.getFarm(session, message.getFarmId(), null)
                .onItem().ifNull().failWith(() -> {
                    log.error("❌ Farm not found for ID: {}", message.getFarmId());
                    return new RuntimeException("Farm not found");
                })
                .onItem().transformToUni(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // A missing shed is only logged, and processing continues with a null shed, so
                    // the null surfaces later inside processServerData and fails the event.
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                    }

                    // With a packing session ID, the session is loaded in the same transaction
                    // before processing. Without one, processServerData receives null for it.
                    if (message.getPackingSessionId() != null) {
                        return packingSessionService.getSession(session, message.getPackingSessionId())
                                .onItem().transformToUni(ps -> processServerData(message, packingShed, ps));
                    }

                    return processServerData(message, packingShed, null);
                });
    }

    /**
     * Any exception inside is logged and rethrown, so the returned Uni fails and the outer handler
     * replies 500 when no server was found or published.
     */
    private Uni<Void> processServerData(UWEServerMessage message,
                                        PackingShed<?> packingShed,
                                        PackingSession<?> packingSession) {
        // The work runs synchronously in invoke when the chain is subscribed. A thrown exception
        // turns this Uni into a failure instead of escaping to the caller.
        return Uni.createFrom().voidItem()
                .onItem().invoke(v -> {
                    try {
                        // The serverId entry is cast to String, so a non-string value throws and
                        // fails the event through the catch below; a malformed UUID string does
                        // the same.
                        String serverId = (String) message.getData().get("serverId");
                        Server server;

                        // A null or empty serverId selects the create branch; only a non-empty one
                        // is looked up in the shed.
                        if (!Strings.isNullOrEmpty(serverId)) {
                            log.debug("🔍 Retrieving existing server with ID: {}", serverId);
                            server = packingShed.getServer(java.util.UUID.fromString(serverId));
                            if (server == null) {
                                log.error("❌ Server not found for ID: {}", serverId);
                                // Nothing is published for an unknown server ID; the event fails.
                                throw new RuntimeException("Server not found");
                            }
                        } else {
                            log.debug("🆕 Creating new server with defaults");
                            server = new Server();

                            // Setup server with defaults
                            int serverNumber = packingShed.getNextServerID();
                            server.setServerNumber(serverNumber);
                            server.setProperties(new UWEGraderConnectionProperties().configureForLora2());

                            server.setConnection(new ComPortConnection());
                            // The default serial link is 9600 baud, 8 data bits, 1 stop bit and no
                            // parity (8N1), with a 4096 buffer. The setters chain, so each one
                            // returns the connection.
                            server.getConnection()
                                    .setBaudRate(BaudRate.$9600)
                                    .setBufferSize(4096)
                                    .setDataBits(DataBits.$8)
                                    .setStopBits(StopBits.$1)
                                    .setParity(Parity.None);
                        }

                        // Both branches end here, so an existing server and a fresh default one
                        // reach the client through the same publish path.
                        publishServerToWeb(message, server);

                    } catch (Exception e) {
                        log.error("❌ Failed to process server data", e);
                        throw e;
                    }
                });
    }

    /**
     * Success is set and the data map is replaced, so the incoming serverId and other entries are
     * dropped. Only socketId, listener-name and the DTO go out.
     */
    private void publishServerToWeb(UWEServerMessage message, Server server) {
        try {
            message.setSuccess(true);
            message.setData(new HashMap<>());
            message.getData().put("socketId", message.getSocketId());
            // The listener-name value is the same fixed string for both the lookup and the create
            // branch.
            message.getData().put("listener-name", "uwe-server-create-service");


            var dto = TypeMappings.INSTANCE.toServerDTO(server);

            message.getData().put("data", dto);
            dataToWebClientPublisher.publish(message);
            log.info("✅ Successfully published server to web client: {}", server.getServerNumber());
        } catch (Exception e) {
            log.error("❌ Failed to convert server to DTO", e);
        }
    }

}
