package za.co.seltavia.web.server.implementations;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import lombok.extern.log4j.Log4j2;

import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.DefaultListener;

@Log4j2
public abstract class DefaultWebServerListener
		extends DefaultListener<DefaultWebServerListener>
		implements IUWESystem
{

	@Inject
	protected Vertx vertx;

	public void processMessage(UWEServerMessage serverMessage) {
		try {
			String canonicalName = this.getClass().getCanonicalName();
			Class<?> clazz = this.getClass();
			// Strips the Guice enhancer suffix so the lookup uses the declared class. The name is
			// cut at the first "$$".
			if (canonicalName.contains("EnhancerByGuice")) {
				canonicalName = canonicalName.substring(0, canonicalName.indexOf("$$"));
				clazz = Class.forName(canonicalName);
			}
			DefaultWebServerListener defaultWebServerListener = (DefaultWebServerListener) IGuiceContext.get(clazz);
			// The returned Uni is subscribed here: afterPerform runs once it succeeds, and a failed
			// Uni (the default consume's, or an override's) is logged as a throw is; an override
			// that throws still reaches the catch below.
			defaultWebServerListener.consume(serverMessage)
					.invoke(defaultWebServerListener::afterPerform)
					.subscribe().with(done -> {}, failure -> log.fatal("Web Server Cannot process message", failure));
		} catch (Exception e) {
			log.fatal("Web Server Cannot process message", e);
			throw new RuntimeException(e);
		}
	}


	public Uni<Void> consume(UWEServerMessage message) throws Exception {
 		return Uni.createFrom().failure(new UnsupportedOperationException("This Consume is not implemented - And/or legacy being called"));
	}

  public void afterPerform() {
		//Nothing to Do Here for extending classes
	}
}
