/*
 * Builds a task group that uploads a material's image to the packing-shed graders listed by
 * getMissingGraderDetails. Messages are added in strict phases. First comes a SetFileTransfer for
 * each enabled grader on a connected server, then one AfterSFT pause per affected server, one
 * TransferImage per affected server, and one AfterImage pause per affected server. Last comes a
 * VerifyFileInformation for each enabled grader on a connected server. The affectedServers set
 * filled in the first phase drives the three per-server phases. A redirect to materials/verify is
 * published before the task group is sent to the start-task-group queue.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.java.Log;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.Pause5Seconds;
import za.co.uweassist.messaging.client.TaskGroupRequest;
import za.co.uweassist.messaging.client.graders.VerifyFileInformation;
import za.co.uweassist.messaging.client.images.SetFileTransfer;
import za.co.uweassist.messaging.client.images.TransferImage;

@QueueDefinition("UploadMaterial")
@Log
public class SetAndUploadMaterialListener extends DefaultWebServerListener
{
    @Inject
    @Named("RedirectUpdate")
    private QueuePublisher redirectUpdatePublisher;

    @Inject
    @Named("StartTaskGroup")
    private QueuePublisher startTaskGroupPublisher;

    @Override
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

        // The id is read through toString, so any value whose string form is a UUID works. A
        // missing key throws NullPointerException, and a malformed string throws
        // IllegalArgumentException from UUID.fromString.
        String materialIdString = message.getData()
                                         .get("materialId")
                                         .toString();
        Material<?> material = farm.getMaterialByID(UUID.fromString(materialIdString));

        TaskGroupRequest taskGroup = new TaskGroupRequest();
        taskGroup.setTitle("Upload " + material.getName());

        // HashSet iteration order is unspecified, so the order of per-server messages within each
        // phase does not follow server number.
        Set<Integer> affectedServers = new HashSet<>();
        // Copying into a TreeSet fixes one natural ordering that every later pass reuses, and
        // graders that compare as equal collapse into one. Grader elements must be Comparable, or
        // the insert throws ClassCastException.
        Set<Grader> selectedGraders = new TreeSet<>(material.getImages()
                                                            .getMissingGraderDetails(packingShed));

        // For each enabled grader set up the file transfer
        for (Grader grader : selectedGraders)
        {
            if (!grader.isEnabled())
            {
                continue;
            }
            Integer serverNumber = packingShed.getGradersServerLocation()
                                              .get(grader.getGraderNumber());
            Server server = packingShed.getServer(serverNumber);
            // A server without a connection never enters affectedServers, so its graders get no
            // pause, transfer or verify messages.
            if (server.getConnection() == null)
            {
                continue;
            }

            int comPort = server.getConnection()
                                .getComPort();
            affectedServers.add(serverNumber);


            // When a server has no properties of its own, a default configured by
            // configureForLora2 supplies the timings; the later phases use the same fallback.
            UWEGraderConnectionProperties<?> properties = server.getProperties() != null ? server.getProperties() : new UWEGraderConnectionProperties<>().configureForLora2();

            SetFileTransfer cs = new SetFileTransfer(properties.getImageMessageDelay(),
                                                     properties.getImageMessageRetry(),
                                                     properties.getImageMessageTimeout(),
                                                     properties.getImageMessageRetry(),
                                                     comPort,
                                                     server.getServerNumber());
            cs.setFileNumber(material.getImages()
                                     .getImageNumber());
            cs.setMode(1);
            cs.setFileSize(material.getImages()
                                   .getFileSize());
            cs.setPartialChecksum(material.getImages()
                                          .getChecksum());
            cs.setGraderNumber(grader.getGraderNumber());
            taskGroup.addMessage(cs);
        }

        //Add the pause message for after the SFT's are sent
        for (Integer affectedServer : affectedServers)
        {

            // This loop only finds a grader on the affected server in order to reach that server,
            // and break keeps it to one pause per server. A match always exists and its connection
            // is non-null, because each affected server was added from a connected grader in this
            // same set. For example, graders 1 and 2 on server 1 and grader 3 on server 2, all
            // enabled and connected, yield 3 transfers set up, 2 pauses, 2 image transfers, 2
            // pauses and 3 verifies.
            for (Grader grader : selectedGraders)
            {
                Integer serverNumber = packingShed.getGradersServerLocation()
                                                  .get(grader.getGraderNumber());
                if (serverNumber.equals(affectedServer))
                {
                    Server server = packingShed.getServer(serverNumber);

                    taskGroup.addMessage(new Pause5Seconds(server.getConnection()
                                                                 .getComPort(), serverNumber).setGroupName("AfterSFT"));
                    break;
                }
            }
        }

        // Then send the images
        for (Integer affectedServer : affectedServers)
        {

            // The image goes once per server, not once per grader, and the TransferImage carries
            // no grader number.
            for (Grader grader : selectedGraders)
            {
                Integer serverNumber = packingShed.getGradersServerLocation()
                                                  .get(grader.getGraderNumber());
                if (serverNumber.equals(affectedServer))
                {
                    Server server = packingShed.getServer(serverNumber);


                    UWEGraderConnectionProperties<?> properties = server.getProperties() != null ? server.getProperties() : new UWEGraderConnectionProperties<>().configureForLora2();

                    TransferImage cs = new TransferImage(properties.getImageMessageDelay(),
                                                         properties.getImageMessageRetry(),
                                                         properties.getImageMessageTimeout(),
                                                         properties.getImageMessageRetry(),
                                                         server.getConnection()
                                                               .getComPort(),
                                                         server.getServerNumber());
                    cs.setFileNumber(material.getImages()
                                             .getImageNumber());
                    cs.setServerNumber(serverNumber);
                    taskGroup.addMessage(cs);
                    break;
                }
            }
        }

        //Add the pause message for after the images are sent
        for (Integer affectedServer : affectedServers)
        {

            for (Grader grader : selectedGraders)
            {
                Integer serverNumber = packingShed.getGradersServerLocation()
                                                  .get(grader.getGraderNumber());
                if (serverNumber.equals(affectedServer))
                {
                    Server server = packingShed.getServer(serverNumber);

                    taskGroup.addMessage(new Pause5Seconds(server.getConnection()
                                                                 .getComPort(), serverNumber)
                                                 .setGroupName("AfterImage"));
                    break;
                }
            }
        }

        // Then verify the images, on the enabled graders the file transfer went to
        for (Grader grader : selectedGraders)
        {
            // This phase repeats the enabled and connected filter of the first phase, so exactly
            // the graders that got a SetFileTransfer are verified.
            if (!grader.isEnabled())
            {
                continue;
            }
            Integer serverNumber = packingShed.getGradersServerLocation()
                                              .get(grader.getGraderNumber());
            Server server = packingShed.getServer(serverNumber);
            if (server.getConnection() == null)
            {
                continue;
            }
            UWEGraderConnectionProperties<?> properties = server.getProperties() != null ? server.getProperties() : new UWEGraderConnectionProperties<>().configureForLora2();

            int comPort = server.getConnection()
                                .getComPort();

            // Verification uses the separate image-verify delay, retry and timeout settings rather
            // than the image-message ones.
            VerifyFileInformation verifyFileInformation = new VerifyFileInformation(properties.getImageVerifyMessageDelay(),
                                                                                    properties.getImageVerifyMessageRetry(),
                                                                                    properties.getImageVerifyMessageTimeout(),
                                                                                    properties.getImageVerifyMessageRetry(),
                                                                                    comPort,
                                                                                    server.getServerNumber());
            verifyFileInformation.setFileNumber(material.getImages()
                                                        .getImageNumber());
            verifyFileInformation.setImageChecksum(material.getImages()
                                                           .getChecksum());
            verifyFileInformation.setGraderNumber(grader.getGraderNumber());
            taskGroup.addMessage(verifyFileInformation);
        }


        message.setSuccess(true);
        message.setData(Map.of("pathRoute", "materials/verify"));


        // The redirect is published first, while the data holds only pathRoute.
        redirectUpdatePublisher.publish(writeValueAsString(message));

        // A new mutable map is needed because the immutable redirect map cannot take put. The task
        // group is then serialised inside the message data.
        message.setData(new HashMap<>());
        message.getData()
               .put("taskGroup", taskGroup);

        startTaskGroupPublisher.publish(writeValueAsString(message));
        return Uni.createFrom().voidItem();
    }
}
