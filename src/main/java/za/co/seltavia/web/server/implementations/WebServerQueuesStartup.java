/*
 * Runs after startup with sort order 275. It publishes one UWEServerMessage on the
 * MaterialsSendBuffersToMessagingServer channel from a Vert.x worker thread. Unlike
 * FarmSetupPostStartup's message, this one sets no farm or shed id.
 */
package za.co.seltavia.web.server.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;

@Log4j2
public class WebServerQueuesStartup implements IGuicePostStartup<WebServerQueuesStartup>, IUWESystem {
    @Inject
    private Vertx vertx;
    @Inject
    @Named("MaterialsSendBuffersToMessagingServer")
    private VertxEventPublisher<UWEServerMessage> materialsSendBuffersToMessagingServerPublisher;

    private void sendBuffersToMessagingServer() {
       materialsSendBuffersToMessagingServerPublisher.publish(new UWEServerMessage());

    }

    @Override
    public List<Future<Boolean>> postLoad() {
        // executeBlocking runs the publish on a worker thread, and the single future completes
        // true unless the publish throws.
        return List.of(
                vertx.executeBlocking(() -> {
                    sendBuffersToMessagingServer();
                    return true;
                })

        );
    }


    @Override
    public Integer sortOrder() {
        return 275;
    }
}
