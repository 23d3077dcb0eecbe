/*
 * Answers login-state checks by resolving the current UserSecurityDTO from the Guice context. A
 * logged-in user gets a menu update with the menu and top-bar flags; anyone else gets a redirect
 * to /login on the login-state queue. Any exception during the check also sends the /login
 * redirect.
 */
package za.co.seltavia.web.server.login;

import com.guicedee.activitymaster.sessions.services.dto.UserSecurityDTO;
import com.guicedee.client.IGuiceContext;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import io.smallrye.mutiny.Uni;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.util.HashMap;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.constants.actions.UWEServerMessage;

@QueueDefinition("LoginStateCheck")
public class LoginStateListener extends DefaultWebServerListener
{
    @Inject
    @Named("MenuUpdate")
    private QueuePublisher menuUpdatePublisher;
    @Inject
    @Named("LoginStateCheckUpdate")
    private QueuePublisher loginStateCheckUpdatePublisher;

    @Override
    @Transactional
    public Uni<Void> consume(UWEServerMessage message)
    {
        // login check
        try
        {
            UserSecurityDTO securityDTO = IGuiceContext.get(UserSecurityDTO.class);
            // A fresh mutable map replaces the incoming data, so the reply carries only the
            // entries put below; it must be mutable because put is used on it.
            message.setData(new HashMap<>());
            if (securityDTO.isLoggedIn())
            {
                message.getData()
                       .put("showMenu", "true");
                message.getData()
                       .put("showTopBar", "true");
                menuUpdatePublisher.publish(writeValueAsString(message));
            }
            else
            {
                message.getData()
                       .put("pathRoute", "/login");
                loginStateCheckUpdatePublisher.publish(writeValueAsString(message));
            }
        }
        catch (Exception e)
        {
            // If the exception came from IGuiceContext.get, setData was never reached. The
            // pathRoute is then added to the incoming data map, and its original entries are
            // published as well.
            message.getData()
                   .put("pathRoute", "/login");
            loginStateCheckUpdatePublisher.publish(writeValueAsString(message));
        }
        return Uni.createFrom().voidItem();
    }
}
