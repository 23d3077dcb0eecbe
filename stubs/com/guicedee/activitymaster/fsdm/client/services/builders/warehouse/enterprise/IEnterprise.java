// Stand-in for the activity master's enterprise: an opaque handle found by name.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

public interface IEnterprise<J extends IEnterprise<J, S>, S>
{
}
