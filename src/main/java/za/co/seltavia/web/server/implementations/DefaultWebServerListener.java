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
			// The default consume returns a failed Uni rather than throwing, so it reaches the
			// catch below only if an override throws.
			defaultWebServerListener.consume(serverMessage);
			defaultWebServerListener.afterPerform();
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
