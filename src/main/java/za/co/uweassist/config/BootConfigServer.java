package za.co.uweassist.config;

/**
 * Start-up settings of the server.
 */
public class BootConfigServer
{
	/**
	 * The name of the enterprise that owns the "GraderSystem" system.
	 */
	public static String applicationName = "GraderEnterprise";
}
