// Stand-in for the activity master: binds its services under the raw and the wildcard keys the code injects.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;

public class ActivityMasterModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(IEnterpriseService.class).to(EnterpriseService.class);
		bind(new TypeLiteral<IEnterpriseService<?>>() {}).to(EnterpriseService.class);
		bind(IClassificationService.class).to(ClassificationService.class);
		bind(new TypeLiteral<IClassificationService<?>>() {}).to(ClassificationService.class);
		bind(IResourceItemService.class).to(ResourceItemService.class);
		bind(new TypeLiteral<IResourceItemService<?>>() {}).to(ResourceItemService.class);
	}
}
