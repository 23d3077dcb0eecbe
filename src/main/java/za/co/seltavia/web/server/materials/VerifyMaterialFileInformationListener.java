/*
 * Handles "VerifyFileInformation" acknowledgements coming back from graders. Within a transaction
 * it takes the GetFileInformationAcknowledge stored under "message" in the message data and parses
 * its two content strings as a material image number and a checksum. It then resolves the farm,
 * packing shed, grader and material in turn, and records the checksum against that grader on the
 * material's images. Finally it points the message at the "MaterialsListWebUpdates" group, wraps
 * it in a FarmIdentifiableAction carrying the material as JSON, and publishes that through the
 * injected "FarmUpdate" publisher. The event-bus message is answered with "success" or failed with
 * code 500.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.messaging.client.responses.GetFileInformationAcknowledge;

/**
 * Listener for file information acknowledgements in the UWE system.
 * It records the grader checksum on the matching material and publishes a farm update.
 */
public class VerifyMaterialFileInformationListener extends DefaultWebServerListener {

    private static final Logger log = LogManager.getLogger(VerifyMaterialFileInformationListener.class);

    /**
     * Default constructor for Guice dependency injection.
     */
    public VerifyMaterialFileInformationListener() {
    }

    /**
     * The reply is sent only after the transaction's Uni settles; invoke leaves the item or
     * failure unchanged for the caller.
     */
    @VertxEventDefinition("VerifyFileInformation")
    public Uni<Void> handleVerifyFileInformation(Message<UWEServerMessage> message)
    {
        log.info("\ud83d\udd14 Received verify file information event");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> processVerifyFileInformationEvent(session, message.body()))
                .onItem().invoke(() -> {
                    log.trace("\u2705 Successfully processed verify file information event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process verify file information event", err);
                    message.fail(500, "VerifyFileInformation - " + err.getMessage());
                });
    }
    /**
     * Always throws; this event is handled only through handleVerifyFileInformation.
     */
    @Override
    public Uni<Void> consume(UWEServerMessage message) throws JsonProcessingException {
        log.info("\ud83d\udd14 Received verify file information event (non-reactive method)");
        throw new UnsupportedOperationException("This method is not used in the reactive implementation. Use handleVerifyFileInformation instead.");
    }

    /**
     * Lookups run in order farm, packing shed, grader, material, and the first one that returns
     * null fails the Uni with IllegalStateException before any checksum is recorded.
     */
    private Uni<Void> processVerifyFileInformationEvent(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udccb Processing verify file information event with session: {}", session.hashCode());

        // The cast and number parsing happen before the farm is loaded. A wrong type under
        // "message" (ClassCastException) or non-numeric content (NumberFormatException) fails the
        // event without touching the database. Content strings "17" and "40213" give image number
        // 17 and checksum 40213.
        try {
            // Extract materialImageNumber and checksum from the acknowledgement in the message data
            GetFileInformationAcknowledge ack = (GetFileInformationAcknowledge) message.getData().get("message");
            Integer materialImageNumber = Integer.valueOf(ack.getContentString1());
            Integer chksum = Integer.valueOf(ack.getContentString2());

            log.debug("\ud83d\udccb Processing material image number: {} with checksum: {}", materialImageNumber, chksum);

            // Get farm from session
            return farmService.getFarm(session, message.getFarmId(), null, (UUID[]) null).onItem().transformToUni(farm -> {
                if (farm == null) {
                    log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                    return Uni.createFrom().failure(new IllegalStateException("Cannot find farm with ID: " + message.getFarmId()));
                }

                // Get packingShed from farm
                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                if (packingShed == null) {
                    log.error("\u274c PackingShed not found for ID: {}", message.getPackshedId());
                    return Uni.createFrom().failure(new IllegalStateException("Cannot find packingShed with ID: " + message.getPackshedId()));
                }

                // Get grader from packingShed
                Grader grader = packingShed.getGrader(ack.getGraderNumber());
                if (grader == null) {
                    log.error("\u274c Grader not found for number: {}", ack.getGraderNumber());
                    return Uni.createFrom().failure(new IllegalStateException("Cannot find grader with number: " + ack.getGraderNumber()));
                }

                // Get material from farm
                Material<?> materialByNumber = farm.getMaterialByNumber(materialImageNumber);
                if (materialByNumber == null) {
                    log.error("\u274c Material not found for number: {}", materialImageNumber);
                    return Uni.createFrom().failure(new IllegalStateException("Cannot find material with number: " + materialImageNumber));
                }

                // Add checksum to material
                materialByNumber.getImages().addGraderChecksum(grader.getGraderNumber(), chksum);
                log.debug("\u2705 Added checksum {} for grader {} to material {}", chksum, grader.getGraderNumber(), materialByNumber.getName());

                // Group routing is set on the incoming message before the FarmIdentifiableAction
                // is constructed from it.
                message.setGroupName("MaterialsListWebUpdates");
                message.setSendToGroup(true);

                // Populate farm action
                FarmIdentifiableAction<?> fia;
                try {
                    fia = new FarmIdentifiableAction<>(message);
                    // The material is serialised with the application's default ObjectMapper; a
                    // JsonProcessingException here is caught below and fails the event.
                    fia.addProperty("material", IGuiceContext.<ObjectMapper>get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(materialByNumber));
                    fia.addProperty("materialCategoryName", "Default Category");
                    message.getData().put("fromVerify", "");
                    fia.setFarmAction(FarmAction.AddMaterialImageGraderChecksum);

                    // Send back to web
                    farmUpdatePublisher.publish(fia);
                    log.info("\u2705 Published farm update for material: {}", materialByNumber.getName());

                    return Uni.createFrom().voidItem();
                } catch (Exception e) {
                    log.error("\u274c Error creating or publishing farm update", e);
                    return Uni.createFrom().failure(e);
                }
            });
        } catch (Exception e) {
            // Catches exceptions from the acknowledgement extraction and parsing, which happen
            // before the reactive chain exists.
            log.error("\u274c Error processing verify file information event", e);
            return Uni.createFrom().failure(e);
        }
    }
    /**
     * Field-injected publisher bound under the name "FarmUpdate"; it is used only after a
     * material's checksum has been recorded.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
}
