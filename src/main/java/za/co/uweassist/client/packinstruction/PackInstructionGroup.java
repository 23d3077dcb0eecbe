package za.co.uweassist.client.packinstruction;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.packshed.PackingShed;

import java.util.Collection;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Up to five pack instructions assigned together to a line or station; detailName is its display
 * name.
 */
@Getter
@Setter
public class PackInstructionGroup
{
	private UUID id;
	private String detailName;
	private String description;
	private Integer checksum;
	private PackInstruction instruction1;
	private PackInstruction instruction2;
	private PackInstruction instruction3;
	private PackInstruction instruction4;
	private PackInstruction instruction5;

	/**
	 * The graders of the shed missing any of the group's (not deleted) instructions, by grader
	 * number.
	 */
	public Collection<Grader> getMissingGraderDetails(PackingShed<?> shed)
	{
		// A TreeSet ordered by grader number and id, so a grader missing several instructions
		// appears only once.
		Collection<Grader> missing = new TreeSet<>();
		for (PackInstruction instruction : new PackInstruction[]{instruction1, instruction2, instruction3, instruction4, instruction5})
		{
			if (instruction != null && !instruction.isDeleted())
			{
				// Each call also rebuilds the checksum and missing details stored on every
				// instruction it checks; null and deleted slots are skipped.
				missing.addAll(instruction.getMissingGraderInformation(shed));
			}
		}
		return missing;
	}
}
