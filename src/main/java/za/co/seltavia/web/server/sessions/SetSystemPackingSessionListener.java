/*
 * Makes one packing session the system session for a packing shed. The handler runs
 * processSetSystemPackingSession in a reactive Hibernate transaction. That method loads the farm
 * and shed named in the message, sets the system flag on the shed's session metadata records, and
 * saves them. It then records the id as the system packing session id and publishes a FarmUpdate
 * action and the original message to SelectPackingSession. A missing farm or shed fails the chain,
 * and the handler replies with 500.
 */
package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

@NoArgsConstructor
@Log4j2
public class SetSystemPackingSessionListener extends DefaultWebServerListener {

    /**
     * Receives a FarmIdentifiableAction built from the request with SetSystemPackingSessionAction.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Receives the incoming message unchanged once the metadata is saved.
     */
    @Inject
    @Named("SelectPackingSession")
    private VertxEventPublisher<UWEServerMessage> selectPackingSessionPublisher;

    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    @VertxEventDefinition("SetSystemPackingSession")
    public Uni<Void> handleSetSystemPackingSession(Message<UWEServerMessage> message) {
        log.trace("🔔 Set system packing session event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processSetSystemPackingSession(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed set system packing session event");
                    // Replies "success" once the transaction completes; a failure is logged and
                    // answered with code 500 and the error text.
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process set system packing session event", err);
                    message.fail(500, "SetSystemPackingSession - " + err.getMessage());
                });
    }

    private Uni<Void> processSetSystemPackingSession(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing set system packing session for session: {}", session.hashCode());

        // A missing farm id ends the chain with a void item, not a failure, so the caller still
        // gets "success" while nothing is updated or published.
        if (message.getFarmId() == null) {
            log.warn("⚠️ Farm ID is null, cannot process message");
            return Uni.createFrom().voidItem();
        }

        // Unlike the drill-down listener, this lookup passes a null system and an empty token
        // array.
        return farmService.getFarm(session, message.getFarmId(), null, new UUID[0])
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        // Failing instead of returning void makes the handler reply 500 rather
                        // than "success".
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm"));
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packing shed"));
                    }

                    // Built up front, but published only after the metadata update succeeds.
                    FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message).setFarmAction(FarmAction.SetSystemPackingSessionAction);

                    return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                            .chain(metadatas -> {
                                log.trace("📋 Processing {} session metadata records", metadatas.size());

                                // Every record whose id equals the requested id is set to system,
                                // and every other record is cleared. For example, records A, B and
                                // C with a request for B leave only B set. If the requested id
                                // matches no record, the shed ends with no system session.
                                for (PackingSessionMetaDataDTO metadata : metadatas) {
                                    if (metadata.getPackingSessionId().equals(message.getPackingSessionId())) {
                                        log.trace("✅ Setting session {} as system session", metadata.getPackingSessionId());
                                        metadata.setSystem(true);
                                    } else {
                                        log.trace("⬇️ Setting session {} as non-system session", metadata.getPackingSessionId());
                                        metadata.setSystem(false);
                                    }
                                }

                                // The system id is recorded and both publishes happen only after
                                // updateSessionsMetaData succeeds.
                                return sessionMetaDataService.updateSessionsMetaData(session, packingShed, metadatas)
                                        .chain(updatedMetadatas -> {
                                            log.trace("✅ Updated {} session metadata records", updatedMetadatas.size());
                                            setSystemPackingSessionId(message.getPackingSessionId());
                                            farmUpdatePublisher.publish(fia);
                                            log.trace("📤 Published farm update for system packing session");

                                            selectPackingSessionPublisher.publish(message);
                                            log.trace("📤 Published select packing session");
                                            return Uni.createFrom().voidItem();
                                        });
                            });
                }).onFailure().invoke(err -> {
                    // Logs with the cause and lets the failure continue, so the handler logs it
                    // again and fails the message with 500.
                    log.error("❌ Error processing set system packing session: {}", err.getMessage(), err);
                });
    }
}
