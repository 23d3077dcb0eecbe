/*
 * Turns a CreateFarm event-bus message into a farm-creation action and publishes it on the
 * FarmUpdate publisher. The sender gets "success" when consume completes, or a 500 failure
 * carrying the error text.
 */
package za.co.seltavia.web.server.farms;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;

public class CreateFarmListener extends DefaultWebServerListener {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("CreateFarm")
    public Uni<Void> handleCreateFarm(Message<UWEServerMessage> message) {
        return this.consume(message.body()).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {

            message.fail(500, "CreateFarm - " + err.getMessage());

        });

    }


    @Override
    public Uni<Void> consume(UWEServerMessage message) {

        FarmIdentifiableAction<?> farmIdentifiableAction = new FarmIdentifiableAction<>(message);
        farmIdentifiableAction.setFarmAction(FarmAction.CreateFarmAction);
        farmIdentifiableAction.setServerMessage(message);

        // consume returns a completed Uni right after publish returns, so the success reply waits
        // on no result from whatever handles FarmUpdate.
        farmUpdatePublisher.publish(farmIdentifiableAction);

        return Uni.createFrom().voidItem();
    }
}
