// Stand-in for the activity master's system: an opaque handle of a system registered under an enterprise.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

public interface ISystems<J extends ISystems<J, E>, E>
{
}
