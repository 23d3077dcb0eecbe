/*
 * Handles a grader selection message by storing it on this instance, then, inside a lazily built
 * Mutiny Uni, asking Guice for the listener's class and storing the same message on the instance
 * it returns. Guice-enhanced subclasses are mapped back to their base class name before that
 * lookup. The resulting Uni completes with no value, and any failure is logged. getSelectedGraders
 * reads the selected graders out of the message's data map.
 */
package za.co.seltavia.web.server.implementations;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.DefaultListener;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.GraderDTO;

@Log4j2
public abstract class DefaultGraderSelectListener extends DefaultListener<DefaultGraderSelectListener> {

    @Inject
    protected IFarmService<?> farmService;
    /**
     * Holds the message most recently passed to processMessage on this instance.
     */
    @Getter
    private UWEServerMessage serverMessage;

    public Uni<Void> processMessage(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
        log.debug("Processing grader selection message for farm: {}, packing shed: {}", 
                 serverMessage.getFarmId(), serverMessage.getPackshedId());
        
        // The supplier runs only when the returned Uni is subscribed, so the lookup and its
        // logging wait for the caller.
        return Uni.createFrom().item(() -> {
                    try {
                        log.trace("Resolving grader select listener class");
                        String canonicalName = this.getClass().getCanonicalName();
                        Class<?> clazz = this.getClass();
                        // The canonical name is cut at its first "$$", so
                        // a.b.Grader$$EnhancerByGuice$$1 becomes a.b.Grader.
                        if (canonicalName.contains("EnhancerByGuice")) {
                            canonicalName = canonicalName.substring(0, canonicalName.indexOf("$$"));
                            clazz = Class.forName(canonicalName);
                            log.trace("Resolved enhanced class: {} -> {}", this.getClass().getCanonicalName(), canonicalName);
                        }
                        DefaultGraderSelectListener defaultGraderSelectListener = (DefaultGraderSelectListener) IGuiceContext.get(clazz);
                        // Guice may return a different instance from this one, so the message is
                        // set on it as well.
                        defaultGraderSelectListener.serverMessage = serverMessage;
                        log.trace("Successfully resolved and configured grader select listener");
                        return defaultGraderSelectListener;
                    } catch (ClassNotFoundException e) {
                        log.error("Failed to resolve grader select listener class", e);
                        // Wrapping the checked exception lets it fail the Uni.
                        throw new RuntimeException("Failed to resolve listener class", e);
                    }
                }).onItem().transformToUni(listener -> {
                    try {
                        log.trace("Executing sequential consume method");
                        log.debug("Successfully consumed grader selection message");
                        return Uni.createFrom().voidItem();
                    } catch (Exception e) {
                        log.error("Failed to consume grader selection message", e);
                        throw new RuntimeException("Failed to consume web server default grader select listener message", e);
                    }
                })
                .onItem().invoke(() -> log.debug("Completed grader selection message processing"))
                .onFailure().invoke(err -> log.error("Error during grader selection message processing", err));
    }

  public List<GraderDTO> getSelectedGraders(UWEServerMessage message) {
      // The "selectedGraders" entry must be a GraderDTO array, or the cast throws; the result is
      // an unmodifiable list.
      return Arrays.stream(((GraderDTO[]) message.getData().get("selectedGraders"))).toList();
  }

}
