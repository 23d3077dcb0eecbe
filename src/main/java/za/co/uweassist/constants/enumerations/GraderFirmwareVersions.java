package za.co.uweassist.constants.enumerations;

/**
 * Grader firmware generations; the names are the text exchanged with the web client.
 */
public enum GraderFirmwareVersions
{
	/**
	 * Renaming the constant changes the text exchanged with the web client.
	 */
	Lora2
}
