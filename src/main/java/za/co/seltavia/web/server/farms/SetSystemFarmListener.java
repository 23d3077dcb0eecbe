/*
 * Makes the farm named in the message the single system farm, all inside one reactive transaction.
 * It first clears the system flag on every currently flagged farm, on that farm's sheds and on
 * each shed's session metadata, and saves each such farm. It then loads the target farm and
 * records its id through setSystemFarmId. It flags that farm, its first packing shed and the first
 * of that shed's sessions in sorted order, then saves the farm. The sender gets "success", or a
 * 500 failure if any step fails.
 */
package za.co.seltavia.web.server.farms;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.web.server.implementations.DefaultWebServerListener;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.config.IUWESystem;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.web.dto.session.PackingSessionMetaDataDTO;

public class SetSystemFarmListener extends DefaultWebServerListener
		implements IUWESystem
{
	private static final Logger log = LogManager.getLogger(SetSystemFarmListener.class);

	@Inject
	private IFarmService<?> farmService;

	@Inject
	private ISessionMetaDataService sessionMetaDataService;



	@VertxEventDefinition("SetSystemFarm")
	public Uni<Void> handleSetSystemFarm(Message<UWEServerMessage> message)
	{
		log.info("🔄 Set system farm event received");

		Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

		return sessionFactory.withTransaction(session -> {

					UWEServerMessage serverMessage = message.body();
					return processSetSystemFarm(session, serverMessage);
				})
				.onItem().invoke(() -> {
					message.reply("success");
				})
				.onFailure().invoke(err -> {
					log.error("❌ Failed to process set system farm event", err);
					message.fail(500, "SetSystemFarm - " + err.getMessage());
				});
	}

	private Uni<Void> processSetSystemFarm(Mutiny.Session session, UWEServerMessage message)
	{
		log.debug("🔄 Processing set system farm with session: {}", session.hashCode());

		// One empty token array is shared by every getFarm and updateFarm call below, and those
		// calls get null for the system.
		UUID[] identityTokens = new java.util.UUID[0];

		return farmService.getAllFarms(session)
				.chain(farms -> {
					log.debug("✅ Retrieved {} farms", farms.size());

					// Steps are chained one after another rather than run together, because they
					// all use the same reactive session.
					Uni<Void> resetSystemFarmsUni = Uni.createFrom().voidItem();

					for (Farm<?> farm : farms)
					{
						if (farm.isSystem())
						{
							// This lambda runs only when the chain is subscribed, so flags change
							// in sequence with the earlier farms' database work, not during the
							// loop.
							resetSystemFarmsUni = resetSystemFarmsUni.chain(() -> {
								farm.setSystem(false);
								Uni<Void> resetShedsUni = Uni.createFrom().voidItem();

								for (PackingShed<?> packingShed : farm.getPackingSheds())
								{
									// The shed flag is cleared at once, while that shed's metadata
									// work is deferred into resetShedsUni.
									packingShed.setSystem(false);

									resetShedsUni = resetShedsUni.chain(() -> {
										log.info("🔍 Getting packing shed session metadata for shed ID: {}", packingShed.getId());
										return sessionMetaDataService
												.getPackingShedSessionMetaData(session, packingShed.getId())
												.chain(metadats -> {
													log.info("✅ Successfully retrieved metadata for shed ID: {}, unsetting system flag for all sessions", packingShed.getId());

													for (PackingSessionMetaDataDTO metadata : metadats)
													{
														metadata.setSystem(false);
													}

													return sessionMetaDataService
															.updateSessionsMetaData(session, packingShed, metadats)
															.chain(result -> {
																log.info("✅ Successfully updated session metadata for packing shed: {}", packingShed.getId());
																return Uni.createFrom().voidItem();
															})
															.onFailure().recoverWithItem(err -> {
																// Errors while resetting an old system shed are
																// logged and swallowed here and at the fetch below,
																// so the reset continues and the old farm is still
																// saved.
																log.error("❌ Failed to update session metadata for packing shed: {}", packingShed.getId(), err);
																return null;
															});
												})
												.onFailure().recoverWithItem(err -> {
													log.error("❌ Failed to get packing shed session metadata for shed ID: {}", packingShed.getId(), err);
													return null;
												});
									});
								}

								return resetShedsUni.chain(() -> {
									// Update farm system flag
									return farmService.updateFarm(session, farm.getId(), farm, null, identityTokens)
											.onItem().invoke(() -> log.debug("✅ Updated farm: {}", farm.getId()))
											.replaceWithVoid();
								});
							});
						}
					}

					// The target farm is loaded only after every reset is done; if it was already
					// the system farm, it is cleared first and then flagged again.
					return resetSystemFarmsUni.chain(() ->
							farmService.getFarm(session, message.getFarmId(), null, identityTokens)
					);
				})
				.chain(farm -> {
					if (farm == null)
					{
						log.error("❌ Farm not found for ID: {}", message.getFarmId());
						// Failing here fails the whole transaction, and the handler answers with a
						// 500.
						return Uni.createFrom().failure(
								new IllegalStateException("Farm not found for ID: " + message.getFarmId()));
					}

					setSystemFarmId(farm.getId());

					farm.setSystem(true);

					// Only the first shed in the farm's collection order becomes the system shed.
					Optional<PackingShed<?>> shedOpt = farm.getPackingSheds().stream().findFirst();

					if (shedOpt.isPresent())
					{
						PackingShed<?> shed = shedOpt.get();

						shed.setSystem(true);

						log.info("🔍 Getting packing shed session metadata for new system shed ID: {}", shed.getId());
						return sessionMetaDataService
								.getPackingShedSessionMetaData(session, shed.getId())
								.chain(metadats -> {
									log.info("✅ Successfully retrieved metadata for new system shed ID: {}, setting system flag for first session", shed.getId());

									// Set only the first session as system
									Optional<PackingSessionMetaDataDTO> firstSession = metadats.stream().sorted().findFirst();
									if (firstSession.isPresent()) {
										log.info("🔄 Setting system flag for session: {}", firstSession.get().getPackingSessionId());
										firstSession.get().setSystem(true);

										return sessionMetaDataService
												.updateSessionsMetaData(session, shed, metadats)
												.chain(result -> {
													log.info("✅ Successfully updated session metadata for new system packing shed: {}", shed.getId());
													return Uni.createFrom().voidItem();
												})
												.onFailure().invoke(err -> {
													// Unlike the reset path, failures for the new system
													// shed are not recovered. They propagate, the final
													// updateFarm is skipped and the event fails.
													log.error("❌ Failed to update session metadata for new system packing shed: {}", shed.getId(), err);
												});
									} else {
										log.warn("⚠️ No sessions found for new system packing shed: {}", shed.getId());
										return Uni.createFrom().voidItem();
									}
								})
								.onFailure().invoke(err -> {
									log.error("❌ Failed to get packing shed session metadata for new system shed ID: {}", shed.getId(), err);
								})
								.chain(() -> farmService.updateFarm(session, farm.getId(), farm, null, identityTokens)
										.replaceWithVoid());
					}
					else
					{
						log.warn("⚠️ No packing sheds found for farm: {}", farm.getId());
						// A farm with no packing sheds is still saved with its system flag set.
						return farmService.updateFarm(session, farm.getId(), farm, null, identityTokens)
								.replaceWithVoid();
					}
				})
				.onFailure().invoke(err -> log.error("❌ Cannot set system farm", err));
	}
}
