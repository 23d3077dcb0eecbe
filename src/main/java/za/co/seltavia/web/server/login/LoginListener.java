/*
 * Consumes login requests by building a login DTO from the message data and passing it to the
 * session login service, together with the inherited system and identity token. On success, the
 * same message object is rewritten twice. It is first published with a redirect route to the
 * login-redirect queue, then with a success toast to the toast queue. A ProfileServiceException
 * turns into a failure toast, which is published to both the toast queue and the login-fail queue.
 * Both paths end by returning an already completed Uni.
 */
package za.co.seltavia.web.server.login;

import com.guicedee.activitymaster.profiles.exceptions.ProfileServiceException;
import com.guicedee.activitymaster.sessions.services.ISessionLoginService;
import com.guicedee.activitymaster.sessions.services.dto.UserLoginDTO;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.Map;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("Login")
public class LoginListener extends DefaultWebServerListener
{
    @Inject
    @Named("LoginRedirectUpdate")
    private QueuePublisher loginRedirectUpdatePublisher;

    @Inject
    @Named("ToastsUpdate")
    private QueuePublisher toastsUpdatePublisher;

    @Inject
    @Named("LoginFailUpdate")
    private QueuePublisher loginFailUpdatePublisher;

    @com.google.inject.Inject
    private ISessionLoginService<?> profileService;

    @Override
    @Transactional
    public Uni<Void> consume(UWEServerMessage message)
    {
        UserLoginDTO<?> dto = new UserLoginDTO();
        dto.setUserName((String) message.getData()
                                        .get("userName"));
        // Both "userName" and "username" are accepted. The camel-case key wins, and the lower-case
        // key is read only when the first gives null. A non-String value throws
        // ClassCastException, which the ProfileServiceException handler below does not catch.
        if (dto.getUserName() == null)
        {
            dto.setUserName((String) message.getData()
                                            .get("username"));
        }
        dto.setPassword((String) message.getData()
                                        .get("password"));
        dto.setWebClientUUID(message.getLocalStorageKey());
        // Remember-me is set only when the key exists. A present key holding null sets null, and a
        // non-Boolean value throws ClassCastException.
        if (message.getData()
                   .containsKey("rememberMe"))
        {
            dto.setRememberMe((Boolean) message.getData()
                                               .get("rememberMe"));
        }
        try
        {
            // Failure is signalled only through ProfileServiceException; any other exception
            // escapes consume without publishing anything.
            profileService.loginUser(dto, system, identityToken);
            message.setSuccess(true);
            message.setData(Map.of("pathRoute", "/sessions"));
            // The message is serialised before its data is replaced again, so the redirect payload
            // carries only pathRoute.
            loginRedirectUpdatePublisher.publish(writeValueAsString(message));

            message.setData(Map.of("success", "true",
                                   "header", "Logged in successfully",
                                   "body", "Logged in successfully"));
            toastsUpdatePublisher.publish(writeValueAsString(message));

        }
        catch (ProfileServiceException pse)
        {
            // String.valueOf is needed because Map.of throws NullPointerException on a null value,
            // and an exception message may be null.
            message.setData(Map.of("success", "false",
                                   "header", "Login Failed",
                                   "body", String.valueOf(pse.getMessage())));

            toastsUpdatePublisher.publish(writeValueAsString(message));

            loginFailUpdatePublisher.publish(writeValueAsString(message));
        }
        return Uni.createFrom().voidItem();
    }
}
