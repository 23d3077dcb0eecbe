package za.co.uweassist.constants.enumerations;

/**
 * The status text stored with a packing session's metadata.
 */
public enum PackingSessionStatus
{
	/**
	 * The constant name is the stored text, so renaming it changes what new sessions store.
	 */
	PackingSessionStarted
}
