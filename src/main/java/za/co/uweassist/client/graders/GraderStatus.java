package za.co.uweassist.client.graders;

/**
 * The communication state of a grader, as last reported on its bus. The names travel to the web
 * client and come back through Enum.valueOf.
 */
public enum GraderStatus
{
	/**
	 * Only this status counts toward Server.getGraderActiveCount.
	 */
	Online,
	GraderResponseMissing
}
