package za.co.uweassist.web.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A farm with its materials, packing sheds and pack instructions.
 */
@Getter
@Setter
public class FarmDTO
{
	private UUID id;
	private String name;
	/**
	 * Unlike the two lists below, materials may be null.
	 */
	private List<MaterialDTO> materials;
	/**
	 * Never null.
	 */
	private List<PackingShedDTO> packingSheds = new ArrayList<>();
	/**
	 * Never null, so it can be filtered in place.
	 */
	private List<PackInstructionDTO> packInstructions = new ArrayList<>();

	/**
	 * Null becomes a fresh empty list; any other list is kept as given, not copied.
	 */
	public void setPackingSheds(List<PackingShedDTO> packingSheds)
	{
		this.packingSheds = packingSheds == null ? new ArrayList<>() : packingSheds;
	}

	public void setPackInstructions(List<PackInstructionDTO> packInstructions)
	{
		this.packInstructions = packInstructions == null ? new ArrayList<>() : packInstructions;
	}
}
