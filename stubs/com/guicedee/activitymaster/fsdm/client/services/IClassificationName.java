// Stand-in for the activity master: what names a classification or resource-item type (implemented by enums).
package com.guicedee.activitymaster.fsdm.client.services;

public interface IClassificationName
{
	String name();

	String classificationDescription();
}
