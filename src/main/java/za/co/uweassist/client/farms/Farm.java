package za.co.uweassist.client.farms;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.packshed.PackingShed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A farm: its packing sheds, its materials (grouped in categories), its pack instructions, the
 * groups of pack instructions and its blocks. The
 * lookups and counts are computed from these and are not part of the JSON form. Material and pack
 * instruction numbers can be reused after deletion, so lookups by number prefer the entry that is
 * not deleted.
 */
@Getter
@Setter
public class Farm<J extends Farm<J>>
{
	private UUID id;
	private String name;
	/**
	 * The farm the server runs for.
	 */
	private boolean system;
	private List<PackingShed<?>> packingSheds = new ArrayList<>();
	private Set<MaterialCategory> materialCategories = new LinkedHashSet<>();
	private List<PackInstruction> packInstructions = new ArrayList<>();
	private List<PackInstructionGroup> packingGroups = new ArrayList<>();
	private List<Block> blocks = new ArrayList<>();
	/**
	 * Number of packers, filled in by the staff side; null when unknown.
	 */
	private Integer staffCount;

	/**
	 * These computed getters are JsonIgnore'd, so they are left out of the JSON form and need no
	 * setters when it is read back.
	 */
	@JsonIgnore
	public Integer getShedCount()
	{
		return packingSheds.size();
	}

	/**
	 * Pack instructions that are not deleted.
	 */
	@JsonIgnore
	public Integer getInstructionsCount()
	{
		// Deleted instructions stay in the list, so this can be smaller than
		// packInstructions.size().
		return (int) packInstructions.stream()
		                             .filter(p -> !p.isDeleted())
		                             .count();
	}

	@JsonIgnore
	public Integer getMaterialsCount()
	{
		// Counts only materials with a non-deleted image, so it can be less than
		// getAllMaterials().size().
		return getAllVisibleMaterials().size();
	}

	public PackingShed<?> getPackingShed(UUID packshedId)
	{
		// A null id returns null, and a shed without an id never matches.
		return packshedId == null ? null : packingSheds.stream()
		                                               .filter(s -> packshedId.equals(s.getId()))
		                                               .findFirst()
		                                               .orElse(null);
	}

	/**
	 * The shed flagged as system; null when there is none.
	 */
	@JsonIgnore
	public PackingShed<?> getSystemPackingShed()
	{
		// When several sheds are flagged, the first in list order wins.
		return packingSheds.stream()
		                   .filter(PackingShed::isSystem)
		                   .findFirst()
		                   .orElse(null);
	}

	/**
	 * Every material of every category, deleted ones and number 0 included.
	 */
	@JsonIgnore
	public List<Material> getAllMaterials()
	{
		return new ArrayList<>(materials());
	}

	/**
	 * The materials whose image is not deleted.
	 */
	@JsonIgnore
	public Set<Material<?>> getAllVisibleMaterials()
	{
		Set<Material<?>> visible = new LinkedHashSet<>();
		for (Material<?> material : materials())
		{
			// Materials without an image are left out, like deleted ones. The set also drops a
			// material object that sits in two categories.
			if (material.getImages() != null && !material.getImages().isDeleted())
			{
				visible.add(material);
			}
		}
		return visible;
	}

	/**
	 * The material with that id. Web selections sometimes carry the image id instead, so the image
	 * ids are searched when no material id matches.
	 */
	public Material<? extends Material<?>> getMaterialByID(UUID id)
	{
		if (id == null)
		{
			return null;
		}
		// A material id match wins even when another material's image id equals the same value.
		Material<?> found = first(materials(), m -> id.equals(m.getId()));
		if (found == null)
		{
			found = first(materials(), m -> id.equals(m.getImageId()) || (m.getImages() != null && id.equals(m.getImages().getId())));
		}
		return found;
	}

	/**
	 * The material whose image has that number; 0 is the "no image" material.
	 */
	public Material<? extends Material<?>> getMaterialByNumber(Integer number)
	{
		if (number == null)
		{
			return null;
		}
		Predicate<Material<?>> numbered = m -> m.getImages() != null && number.equals(m.getImages().getImageNumber());
		// numbered runs first and and() short-circuits, so getImages() is non-null when
		// isDeleted() is called. A deleted entry is returned only when no live one has the number.
		Material<?> found = first(materials(), numbered.and(m -> !m.getImages().isDeleted()));
		return found != null ? found : first(materials(), numbered);
	}

	public MaterialCategory getMaterialCategory(String name)
	{
		// A null name matches a category whose name is null.
		return materialCategories.stream()
		                         .filter(c -> Objects.equals(name, c.getName()))
		                         .findFirst()
		                         .orElse(null);
	}

	/**
	 * All pack instructions, deleted ones included, for reports.
	 */
	@JsonIgnore
	public Collection<PackInstruction> getAllPackInstructions()
	{
		// A read-only view: later changes to packInstructions show through, but callers cannot add
		// or remove.
		return Collections.unmodifiableList(packInstructions);
	}

	public PackInstruction getPackInstruction(UUID id)
	{
		return id == null ? null : first(packInstructions, p -> id.equals(p.getId()));
	}

	/**
	 * The pack instruction at that grader file index.
	 */
	public PackInstruction getPackInstruction(Integer fileNumber)
	{
		if (fileNumber == null)
		{
			return null;
		}
		Predicate<PackInstruction> numbered = p -> fileNumber.equals(p.getFileNumber());
		PackInstruction found = first(packInstructions, numbered.and(p -> !p.isDeleted()));
		return found != null ? found : first(packInstructions, numbered);
	}

	/**
	 * The smallest file number from 1 up that no pack instruction (other than deleted ones) uses.
	 */
	@JsonIgnore
	public Integer getNextInstructionFileNumber()
	{
		// Deleted instructions free their number. Example: live numbers {1, 2, 4} give 3, and no
		// live numbers give 1.
		Set<Integer> used = new HashSet<>();
		for (PackInstruction instruction : packInstructions)
		{
			if (!instruction.isDeleted() && instruction.getFileNumber() != null)
			{
				used.add(instruction.getFileNumber());
			}
		}
		int next = 1;
		while (used.contains(next))
		{
			next++;
		}
		return next;
	}

	private List<Material<?>> materials()
	{
		List<Material<?>> materials = new ArrayList<>();
		for (MaterialCategory category : materialCategories)
		{
			materials.addAll(category.getMaterials());
		}
		return materials;
	}

	private static <T> T first(Collection<T> items, Predicate<? super T> test)
	{
		// Null entries are skipped before the test runs, so predicates need not check for them.
		return items.stream()
		            .filter(Objects::nonNull)
		            .filter(test)
		            .findFirst()
		            .orElse(null);
	}
}
