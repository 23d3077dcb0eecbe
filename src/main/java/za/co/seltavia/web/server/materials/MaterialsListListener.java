/*
 * Serves materials-list requests. It loads the farm for the message's farm id, maps the farm's
 * visible materials to DTOs through MaterialMappings, and publishes them to the web-client data
 * queue addressed to the materials-list group. A missing farm ends the call with no reply at all.
 * A failure while building or publishing the list becomes a "Materials List Failed" toast.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import za.co.seltavia.web.server.MaterialMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.web.dto.MaterialDTO;

@QueueDefinition("MaterialsListDataFetch")
public class MaterialsListListener extends DefaultWebServerListener
{
    @Inject
    @Named("DataToWebClient")
    private QueuePublisher dataToWebClient;

    @Inject
    @Named("ToastsUpdate")
    private QueuePublisher toastsUpdatePublisher;

    @Override
    @Transactional
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
        // A null farm returns before any publish, so the requester receives neither data nor an
        // error toast.
        if (farm == null)
        {
            return Uni.createFrom().voidItem();
        }
        // This call sits outside the try block, so an exception from it propagates instead of
        // becoming a toast.
        Set<Material<?>> materials = farm.getAllVisibleMaterials();

        try
        {
            message.setSuccess(true);
            message.setData(new HashMap<>());
            // The sender's group flag must be read here, before it is overwritten with true at the
            // group-name step. For a direct request, the requesting socket id is kept in the data
            // because the message itself is then sent to the group.
            if (!message.isSendToGroup())
            {
                message.getData()
                       .put("socketId",
                            message.getSocketId());
            }
            message.getData()
                   .put("listener-name", UWEWebSocketGroups.MaterialsListWebUpdates.toString());
            // The DTO set is put into the map as an object and serialised together with the whole
            // message when published.
            Set<MaterialDTO> listDTOS = MaterialMappings.INSTANCE.toMaterialList(materials);

            message.getData()
                   .put("data", listDTOS);

            message.setSendToGroup(true);
            message.setGroupName(UWEWebSocketGroups.MaterialsListWebUpdates.toString());

            dataToWebClient.publish(writeValueAsString(message));

        }
        catch (Exception pse)
        {
            // Map.of replaces the partly built data. String.valueOf avoids the
            // NullPointerException Map.of throws on a null exception message.
            message.setData(Map.of("success", "false",
                                   "header", "Materials List Failed",
                                   "body", String.valueOf(pse.getMessage())));

            toastsUpdatePublisher.publish(writeValueAsString(message));
        }
        return Uni.createFrom().voidItem();
    }
}
