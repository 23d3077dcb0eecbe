package za.co.uweassist.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.IClassificationName;

/**
 * The classifications and resource-item types the server seeds for its packing sheds.
 */
public enum PackshedClassifications implements IClassificationName
{
	PackShedClassifications("The packing shed classifications"),
	SeasonData("A packing shed's season report"),
	/**
	 * Its name() is also the type stored on session report resource items, so renaming it changes
	 * that stored type.
	 */
	SessionReportData("One session report of a season");

	private final String description;

	PackshedClassifications(String description)
	{
		this.description = description;
	}

	@Override
	public String classificationDescription()
	{
		return description;
	}
}
