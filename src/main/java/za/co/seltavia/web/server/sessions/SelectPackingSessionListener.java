package za.co.seltavia.web.server.sessions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;
import com.jwebmp.core.base.ajax.AjaxResponse;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.config.BootConfigServer;
import za.co.uweassist.constants.actions.UWEServerMessage;

/**
 * Handles packing session selection and forwards it to the packing session data fetch.
 */
@Log4j2
public class SelectPackingSessionListener extends DefaultWebServerListener {

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @Inject
    @Named("PackingSessionDataFetch")
    private VertxEventPublisher<UWEServerMessage> packingSessionDataFetchPublisher;

    @Inject
    @Named("SessionCurrentMetaDataListener")
    private VertxEventPublisher<UWEServerMessage> sessionCurrentMetaDataPublisher;


    @VertxEventDefinition("SelectPackingSession")
    public Uni<Void> handleSelectPackingSession(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();

        return consume(serverMessage)
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> message.fail(500, "SelectPackingSession - " + err.getMessage()));
    }

    @Override
    public Uni<Void> consume(UWEServerMessage serverMessage) {


        // The localStorage update goes to the group named by socketName: the data's listener-name
        // when it has one, else the requested group (or the requesting socket), else "Everyone".
        boolean selectionSent = serverMessage.getPackingSessionId() != null;
        if(selectionSent) {
            var packingSessionSelected = serverMessage.getPackingSessionId().toString();
            AjaxResponse<?> ajaxResponse = new AjaxResponse();
            ajaxResponse.getLocalStorage().put("viewPackingSessionId", packingSessionSelected);

            String socketName = serverMessage.isSendToGroup() ? serverMessage.getGroupName() : serverMessage.getSocketId();
            if (socketName == null && serverMessage.isSendToGroup()) {
                // no-op
            }
            if (serverMessage.getData().containsKey("listener-name")) {
                socketName = serverMessage.getData().get("listener-name").toString();
            }
            if (socketName == null) {
                socketName = "Everyone";
            }
            serverMessage.setSendToGroup(true);
            serverMessage.setGroupName(socketName);
            // Puts into the incoming data map directly, so data must be mutable here. The same
            // message object, now flagged for that group, goes on to the metadata listener below.
            serverMessage.getData().put("data", ajaxResponse);
            dataToWebClientPublisher.publish(serverMessage);
        }

        // Select the session for farm (default to system session if missing)
        java.util.UUID packingSessionId = serverMessage.getPackingSessionId();
        if (packingSessionId == null) {
            packingSessionId = za.co.uweassist.config.IUWESystem.getSystemPackingSessionIdStatic();
            // carry the resolved ID on the message
            serverMessage.setPackingSessionId(packingSessionId);
        }

        // Forward a selection update to the web client unless it went out above, and then forward
        // on to data fetch.
        if (!selectionSent) dataToWebClientPublisher.publish(serverMessage);

        // Trigger current meta data listener as part of session selection processing
        sessionCurrentMetaDataPublisher.publish(serverMessage);

        java.util.UUID finalPackingSessionId = packingSessionId;
        // The whole lookup chain runs in one transaction. A failure anywhere makes the handler
        // reply 500, but the earlier publishes have already gone out.
        return sessionFactory.withTransaction(session ->
                        enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken -> farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                                                        .chain(farm -> packingSessionService.getSession(session, finalPackingSessionId)
                                                                .chain(packingSession -> {

                                                                    // Replaces the requested id with the loaded
                                                                    // session's id before forwarding, so the data fetch
                                                                    // sees the resolved session, including the system
                                                                    // default when none was given.
                                                                    serverMessage.setPackingSessionId(packingSession.getId());

                                                                    // Forward to data fetch listener
                                                                    packingSessionDataFetchPublisher.publish(serverMessage);

                                                                    log.debug("✅ Successfully selected session for farm: {}", farm.getName());
                                                                    return Uni.createFrom().voidItem();
                                                                }))))));
    }
}
