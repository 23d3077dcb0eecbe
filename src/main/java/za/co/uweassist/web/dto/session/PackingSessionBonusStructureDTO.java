package za.co.uweassist.web.dto.session;

import lombok.Getter;
import lombok.Setter;

/**
 * The bonus rules of a packing session (stored with the session and copied into its reports).
 */
@Getter
@Setter
public class PackingSessionBonusStructureDTO
{
	private Integer numberOfUnitsOfTargetReachEKW;
	private boolean wasteAsEKW;
	/**
	 * Kg per EKW. The reports' target kg is units times this, e.g. 10 × 4.5 = 45.
	 */
	private double targetReachEKW;
}
