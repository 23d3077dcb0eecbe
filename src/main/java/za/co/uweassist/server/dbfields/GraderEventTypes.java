/*
 * Classification names for grader events, each carrying the description that
 * classificationDescription returns.
 */
package za.co.uweassist.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.IClassificationName;

/**
 * The classifications of grader events.
 */
public enum GraderEventTypes implements IClassificationName
{
	BarcodeReceived("A barcode scanned at a grader");

	private final String description;

	GraderEventTypes(String description)
	{
		this.description = description;
	}

	@Override
	public String classificationDescription()
	{
		return description;
	}
}
