/*
 * Tells Guice which class serves each service interface. For generic interfaces it binds both the
 * raw class key and the wildcard TypeLiteral key, because Guice treats IFarmService and
 * IFarmService<?> as different keys. It also binds a named grader-system pair.
 */
package za.co.uweassist.server;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.utils.Pair;

import java.util.UUID;

import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.server.services.IMaterialsService;
import za.co.uweassist.server.services.IPackInstructionService;
import za.co.uweassist.server.services.IPackingSessionService;
import za.co.uweassist.server.services.IPackingShedService;
import za.co.uweassist.server.services.ISeasonDataService;
import za.co.uweassist.server.services.ISessionMetaDataService;
import za.co.uweassist.server.services.IStaffService;
import za.co.uweassist.server.services.IStaffTimesheetService;

/**
 * Binds each service under the raw and the wildcard keys the code asks for.
 */
public class ServicesModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		// Both keys link to the same class, so for the classes here marked @Singleton, both
		// injections receive one shared instance.
		bind(IFarmService.class).to(FarmService.class);
		bind(new TypeLiteral<IFarmService<?>>() {}).to(FarmService.class);
		bind(IPackingSessionService.class).to(PackingSessionService.class);
		bind(new TypeLiteral<IPackingSessionService<?>>() {}).to(PackingSessionService.class);
		// These two implementations name their interfaces without a type argument, and only the
		// raw key is bound for them.
		bind(ISessionMetaDataService.class).to(SessionMetaDataService.class);
		bind(ISeasonDataService.class).to(SeasonDataService.class);
		bind(IPackingShedService.class).to(PackingShedService.class);
		bind(new TypeLiteral<IPackingShedService<?>>() {}).to(PackingShedService.class);
		bind(IStaffService.class).to(StaffService.class);
		bind(new TypeLiteral<IStaffService<?>>() {}).to(StaffService.class);
		bind(IStaffTimesheetService.class).to(StaffTimesheetService.class);
		bind(new TypeLiteral<IStaffTimesheetService<?>>() {}).to(StaffTimesheetService.class);
		bind(IMaterialsService.class).to(MaterialsService.class);
		bind(new TypeLiteral<IMaterialsService<?>>() {}).to(MaterialsService.class);
		// This is injected as @Named("GraderSystem") Pair<ISystems<?, ?>, UUID>. Because it is an
		// eager singleton, the GraderSystem provider is called once while the injector is created,
		// and its result is shared.
		bind(new TypeLiteral<Pair<ISystems<?, ?>, UUID>>() {}).annotatedWith(Names.named("GraderSystem"))
		                                                     .toProvider(GraderSystem.class)
		                                                     .asEagerSingleton();
		bind(IPackInstructionService.class).to(PackInstructionService.class);
		bind(new TypeLiteral<IPackInstructionService<?>>() {}).to(PackInstructionService.class);
	}
}
