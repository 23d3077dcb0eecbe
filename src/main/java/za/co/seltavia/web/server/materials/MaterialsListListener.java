package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import za.co.seltavia.web.server.TypeMappings;
import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.actions.UWEWebSocketGroups;
import za.co.uweassist.web.dto.MaterialListDTO;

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
    public void consume(UWEServerMessage message) throws JsonProcessingException
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
        if (farm == null)
        {
            return;
        }
        Set<Material<?>> materials = farm.getAllVisibleMaterials();

        try
        {
            message.setSuccess(true);
            message.setData(new HashMap<>());
            if (!message.isSendToGroup())
            {
                message.getData()
                       .put("socketId",
                            message.getSocketId());
            }
            message.getData()
                   .put("listener-name", UWEWebSocketGroups.MaterialsListWebUpdates.toString());
            Set<MaterialListDTO> listDTOS = TypeMappings.INSTANCE.toMaterialList(materials);

            message.getData()
                   .put("data", listDTOS);

            message.setSendToGroup(true);
            message.setGroupName(UWEWebSocketGroups.MaterialsListWebUpdates.toString());

            dataToWebClient.publish(writeValueAsString(message));

        }
        catch (Exception pse)
        {
            message.setData(Map.of("success", "false",
                                   "header", "Packing Sheds List Failed",
                                   "body", pse.getMessage()));

            toastsUpdatePublisher.publish(writeValueAsString(message));
        }
    }
}
