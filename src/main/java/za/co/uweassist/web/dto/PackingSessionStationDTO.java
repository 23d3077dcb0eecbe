/*
 * One station of a session line, with its grader number, staff count, instruction group and
 * results.
 */
package za.co.uweassist.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

/**
 * A station of a packing session line with its results.
 */
@Getter
@Setter
public class PackingSessionStationDTO
{
	/**
	 * The station's figures; null until results are set.
	 */
	private ResultsDTO results;
	private UUID id;
	private PackInstructionGroupDTO packInstructionGroup;
	private Integer stationNumber;
	private Integer graderNumber;
	/**
	 * How many staff are at the station.
	 */
	private Integer staffCountAtStation;
	private String stationFullName;
	private String stationShortName;
}
