package za.co.uweassist.web.dto.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;
import za.co.uweassist.web.dto.PackingSessionStationDTO;

/**
 * A line of a packing session: overall, scale, barcode and waste results (also per pack
 * instruction id), its group, stations and missing graders.
 */
@Getter
@Setter
public class PackingSessionLineDTO
{
	private ResultsDTO results;
	private ResultsDTO scaleResults;
	private ResultsDTO barcodeResults;
	private ResultsDTO wasteResults;
	/**
	 * Keyed by pack instruction id; the two maps below use the same keys.
	 */
	private Map<UUID, ResultsDTO> scaleResultsPerInstruction;
	private Map<UUID, ResultsDTO> barcodeResultsPerInstruction;
	private Map<UUID, ResultsDTO> wasteResultsPerInstruction;
	private List<GraderDTO> missingGraders;
	private PackInstructionGroupDTO packInstructionGroupDTO;
	/**
	 * UUID text.
	 */
	private String id;
	private String name;
	/**
	 * Never null.
	 */
	private List<PackingSessionStationDTO> stations = new ArrayList<>();
	/**
	 * The group's non-empty instruction slots, in slot order.
	 */
	private List<PackInstructionDTO> instructions;

	/**
	 * Null becomes a new empty list, keeping stations non-null. A given list is stored as is, not
	 * copied, so later changes to it show here.
	 */
	public void setStations(List<PackingSessionStationDTO> stations)
	{
		this.stations = stations == null ? new ArrayList<>() : stations;
	}
}
