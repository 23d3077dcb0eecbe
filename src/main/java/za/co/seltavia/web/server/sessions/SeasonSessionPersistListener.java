/*
 * Handles the SeasonSessionPersist event-bus message. It persists the season session for the farm,
 * packshed and packing session ids the message carries, inside one reactive Hibernate transaction.
 * The sender receives "success" once that Uni completes, or a 500 failure with the error text.
 */
package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

@Log4j2
public class SeasonSessionPersistListener extends DefaultWebServerListener {
    @Inject
    private SeasonSessionPersistService persistService;

    @VertxEventDefinition("SeasonSessionPersist")
    public Uni<Void> handleSeasonSessionPersist(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // Calls the overload that takes a session, so the work joins this transaction instead of
        // opening another. Null ids fall back inside the service to the system's configured farm
        // and session.
        return sessionFactory.withTransaction(session -> persistService.persistSession(
                        session,
                        serverMessage.getFarmId(),
                        serverMessage.getPackshedId(),
                        serverMessage.getPackingSessionId()))
                .onItem().invoke(() -> {
                    log.trace("Season session persisted");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("Season session persist failed", err);
                    // The failure stays on the returned Uni after the reply, since invoke does not
                    // recover it.
                    message.fail(500, "SeasonSessionPersistListener - " + err.getMessage());
                });
    }
}
