package za.co.uweassist.web.dto.session;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;

/**
 * Up to five pack instructions assigned together to a line or station, with the graders that
 * are missing any of them.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackInstructionGroupDTO
{
	/**
	 * The class ignores unknown JSON properties, so extra properties in the JSON read do not fail
	 * deserialisation.
	 */
	private UUID id;
	private String name;
	private String description;
	private Integer checksum;
	/**
	 * Any slot may be null. PackingSessionLineDTO.instructions keeps only the filled ones, in slot
	 * order.
	 */
	private PackInstructionDTO instruction1;
	private PackInstructionDTO instruction2;
	private PackInstructionDTO instruction3;
	private PackInstructionDTO instruction4;
	private PackInstructionDTO instruction5;
	private List<GraderDTO> missingGraders;
}
