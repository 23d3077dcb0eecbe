package za.co.uweassist.constants.actions;

/**
 * How UweServerMessagePropagation fills a child message.
 */
public enum PropagationPolicy
{
	/**
	 * Only fields of the target that are still unset are filled.
	 */
	SET_IF_ABSENT
}
