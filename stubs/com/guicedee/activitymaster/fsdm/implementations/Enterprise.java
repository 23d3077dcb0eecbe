// Stand-in for the activity master: an enterprise, stored by name.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;

import java.util.UUID;

public record Enterprise(UUID id, String name) implements IEnterprise<Enterprise, EnterpriseSystem>
{
}
