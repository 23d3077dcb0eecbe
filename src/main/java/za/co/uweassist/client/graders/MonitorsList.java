package za.co.uweassist.client.graders;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard monitors of a packing shed.
 */
@Getter
@Setter
public class MonitorsList
{
	/**
	 * Keeps insertion order and neither sorts nor drops repeated monitors.
	 */
	private List<Monitor> monitors = new ArrayList<>();
}
