package za.co.uweassist.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packshed.PackingShed;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A pack instruction: the program a grader runs for one product, stored on the grader at the slot
 * given by fileNumber (an index). berryWeight is in grams. graderChecksums holds the checksum each
 * grader acknowledged; a grader whose checksum differs from the current one is missing the
 * instruction.
 */
@Getter
@Setter
public class PackInstruction
{
	private UUID id;
	private String name;
	private String description;
	private Integer fileNumber;
	private boolean deleted;
	private LocalDateTime deletedDate;
	/**
	 * The farm block the instruction was moved to; null when none.
	 */
	private UUID blockId;
	private Integer checksum;
	private double berryWeight;
	private double berrySizeLow;
	private double berrySizeHigh;
	private double lowLimit;
	private double highLimit;
	private double unitWeight;
	private int unitsPerPallet;
	private int unitsPerBox;
	private double centsBonusPerStaffMember;
	private double tokenRating;
	private double tokenEkwRate;
	private double tareLowLimit;
	private double tareHighLimit;
	private double lockoutLowLimit;
	private double lockoutDelay;
	private Integer boxCountWarning;
	private Integer boxCountReached;
	private Integer palletCountWarning;
	private Integer palletCountReached;
	private Material<?> image1;
	private Material<?> image2;
	private Material<?> image3;
	private BarcodeBatchSummary summary;
	/**
	 * Ordered by date; the initializer and setDailySummaries keep it from being null.
	 */
	private TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();
	private Map<Integer, Integer> graderChecksums = new LinkedHashMap<>();
	/**
	 * getMissingGraderInformation sets it to the size of the details it builds; addGraderChecksum
	 * leaves it unchanged.
	 */
	private int missingGraders;
	private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();

	/**
	 * Barcodes printed for this instruction, from its summary.
	 */
	@JsonIgnore
	public Integer getTotalPrinted()
	{
		// Null when there is no summary, as distinct from a count of 0.
		return summary == null ? null : summary.getBarcodesCreated();
	}

	/**
	 * Barcodes scanned for this instruction, from its summary.
	 */
	@JsonIgnore
	public Integer getTotalScanned()
	{
		return summary == null ? null : summary.getBarcodesScanned();
	}

	/**
	 * The packing materials of image slots 0 to 2 (image1 to image3); always holds all three slots.
	 */
	@JsonIgnore
	public Map<Integer, PackingMaterial> getPackingMaterialsMap()
	{
		Map<Integer, PackingMaterial> map = new TreeMap<>();
		// Every slot is present; its material is null when that image field is null.
		map.put(0, new PackingMaterial(image1));
		map.put(1, new PackingMaterial(image2));
		map.put(2, new PackingMaterial(image3));
		return map;
	}

	/**
	 * A null map (an instruction mapped from a form without summaries) is kept as an empty one.
	 */
	public void setDailySummaries(TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries)
	{
		this.dailySummaries = dailySummaries == null ? new TreeMap<>() : dailySummaries;
	}

	/**
	 * Records the checksum a grader acknowledged for this instruction.
	 */
	public void addGraderChecksum(Integer graderNumber, Integer checksum)
	{
		// Unlike MaterialImage, this does not update the missing list or count here; they change
		// on the next getMissingGraderInformation call.
		graderChecksums.put(graderNumber, checksum);
	}

	/**
	 * Computes, stores and returns the checksum of what a grader receives for this instruction:
	 * the sum of the UTF-8 bytes of its slot, name, weights, limits, lockout and image numbers.
	 */
	public Integer generateChecksum()
	{
		// Any change to these fields or to their formatting changes the checksum, and every grader
		// then counts as missing. berryWeight goes in as kilograms (500 g becomes "0.5"),
		// lockoutDelay is truncated (2.9 becomes "2"), and a null name or image number goes in as
		// "null".
		String text = String.join("|",
		                          String.valueOf(fileNumber),
		                          String.valueOf(name),
		                          String.valueOf(berryWeight / 1000d),
		                          String.valueOf(lowLimit),
		                          String.valueOf(highLimit),
		                          String.valueOf(tareLowLimit),
		                          String.valueOf(lockoutLowLimit),
		                          String.valueOf((int) lockoutDelay),
		                          String.valueOf(imageNumber(image1)),
		                          String.valueOf(imageNumber(image2)),
		                          String.valueOf(imageNumber(image3)));
		// Example: "1|A" sums to 49 + 124 + 65 = 238. The mask keeps the bytes of multi-byte
		// characters from adding negative values.
		int sum = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
		{
			sum += b & 0xFF;
		}
		checksum = sum;
		return checksum;
	}

	/**
	 * The graders of the shed whose acknowledged checksum is not the current one. The missing-grader
	 * count and details are rebuilt from the result.
	 */
	public Collection<Grader> getMissingGraderInformation(PackingShed<?> shed)
	{
		// Recomputes and overwrites checksum first, so the comparison uses the current fields and
		// not a stale stored value.
		Integer expected = generateChecksum();
		List<Grader> missing = new ArrayList<>();
		List<InstructionMissingGraderDetails> details = new ArrayList<>();
		if (shed != null)
		{
			for (Grader grader : shed.getAllGraders())
			{
				Integer reported = graderChecksums.get(grader.getGraderNumber());
				// expected is never null, so a grader with no acknowledgement always counts as
				// missing.
				if (Objects.equals(reported, expected))
				{
					continue;
				}
				missing.add(grader);
				InstructionMissingGraderDetails detail = new InstructionMissingGraderDetails();
				detail.setGraderId(grader.getId());
				detail.setGraderNumber(grader.getGraderNumber());
				detail.setStationNumber(grader.getStationNumber());
				detail.setStatus(reported == null ? "Missing" : "Checksum mismatch");
				detail.setNote(reported == null ? "No checksum acknowledged" : "Expected " + expected + ", grader acknowledged " + reported);
				details.add(detail);
			}
		}
		missingGraderInformation = details;
		missingGraders = details.size();
		return missing;
	}

	private static Integer imageNumber(Material<?> material)
	{
		return material == null || material.getImages() == null ? null : material.getImages().getImageNumber();
	}

	/**
	 * The id of this instruction's stored row, or a null item when it is not stored.
	 */
	public Uni<UUID> getDb(Mutiny.Session session)
	{
		// Yields the id only when a row with it exists, and a null item otherwise.
		return id == null ? Uni.createFrom()
		                       .nullItem() : session.createNativeQuery("select id from pack_instruction where id = :id", UUID.class)
		              .setParameter("id", id)
		              .getSingleResultOrNull();
	}
}
