// Stand-in for the activity master's enterprise service.
package com.guicedee.activitymaster.fsdm.client.services;

public interface IEnterpriseService<J extends IEnterpriseService<J>>
{
}
