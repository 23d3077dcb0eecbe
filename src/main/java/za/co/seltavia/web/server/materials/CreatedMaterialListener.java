/*
 * Reacts to material-created events by replacing the message data with a "Material Modified"
 * toast. Unless the incoming data holds a DoneAdd key, it publishes that same serialised message
 * to the toast queue and to four follow-up queues. Those queues cover material buffers, material
 * images, the packing-shed list and the materials list. When DoneAdd is present, nothing is
 * published.
 */
package za.co.seltavia.web.server.materials;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.Map;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("CreatedMaterial")
public class CreatedMaterialListener extends DefaultWebServerListener
{
    @Inject
    @Named("ToastsUpdate")
    private QueuePublisher toastsUpdatePublisher;
    @Inject
    @Named("MaterialsSendBuffersToMessagingServer")
    private QueuePublisher materialsSendBuffersToMessagingServer;
    @Inject
    @Named("MaterialsFetchImagesToWebClient")
    private QueuePublisher materialsFetchImagesToWebClient;
    @Inject
    @Named("PackingShedsListDataFetch")
    private QueuePublisher packingShedsListDataFetch;
    @Inject
    @Named("MaterialsListDataFetch")
    private QueuePublisher materialsListDataFetch;

    @Override
    @Transactional
    public Uni<Void> consume(UWEServerMessage message)
    {
        // A reference to the incoming data is kept before setData replaces it, so the DoneAdd
        // check reads the original payload and not the toast map.
        Map map = message.getData();
        message.setSuccess(true);

        message.setData(Map.of("success", "true",
                               "header", "Material Modified",
                               "body", "The farm materials have been updated "));
        // Only the presence of the key matters here; its value is never read, so even a false or
        // null value suppresses all publishing.
        if (!map.containsKey("DoneAdd"))
        {
            toastsUpdatePublisher.publish(writeValueAsString(message));


            // Every follow-up queue receives the toast-bearing message, so only the message's
            // other fields, not its original data, reach those consumers.
            materialsSendBuffersToMessagingServer.publish(writeValueAsString(message));
            materialsFetchImagesToWebClient.publish(writeValueAsString(message));
            packingShedsListDataFetch.publish(writeValueAsString(message));
            materialsListDataFetch.publish(writeValueAsString(message));
        }
        return Uni.createFrom().voidItem();
    }
}
