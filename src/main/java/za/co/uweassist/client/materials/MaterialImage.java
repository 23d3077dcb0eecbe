package za.co.uweassist.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.server.ResourceItem;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The stored picture of a material. imageNumber is the file number on the graders (0 = nothing to
 * send). graderChecksums holds the checksum each grader reported for this file; a grader whose
 * reported checksum differs from checksum is missing the image.
 */
@Getter
@Setter
public class MaterialImage<J extends MaterialImage<J>>
{
	private UUID id;
	private Integer imageNumber;
	private Integer checksum;
	private Integer originalFileChecksum;
	private LocalDateTime checksumTimestamp;
	private Integer fileSize;
	private String fileName;
	private String fileType;
	private String extension;
	private boolean deleted;
	private boolean selected;
	private Map<Integer, Integer> graderChecksums = new LinkedHashMap<>();
	private List<MaterialMissingGraderDetails> missingGraderInformation = new ArrayList<>();

	/**
	 * The number of graders last found missing this image.
	 */
	@JsonIgnore
	public int getMissingGraders()
	{
		// Reflects the list left by the last getMissingGraderInformation or addGraderChecksum
		// call, not the shed's current graders.
		return missingGraderInformation == null ? 0 : missingGraderInformation.size();
	}

	/**
	 * The graders of the shed that do not hold this image with its current checksum. The stored
	 * missing-grader details are rebuilt from the result.
	 */
	public Collection<Grader> getMissingGraderInformation(PackingShed<?> shed)
	{
		// Each call replaces the stored details with those for this shed.
		List<Grader> missing = new ArrayList<>();
		List<MaterialMissingGraderDetails> details = new ArrayList<>();
		if (shed != null)
		{
			for (Grader grader : shed.getAllGraders())
			{
				Integer reported = graderChecksums.get(grader.getGraderNumber());
				// A grader with no reported checksum counts as missing even when checksum itself
				// is null.
				if (reported != null && Objects.equals(reported, checksum))
				{
					continue;
				}
				missing.add(grader);
				MaterialMissingGraderDetails detail = new MaterialMissingGraderDetails();
				detail.setGraderId(grader.getId());
				detail.setGraderNumber(grader.getGraderNumber());
				detail.setStationNumber(grader.getStationNumber());
				detail.setStatus(reported == null ? "Missing" : "Checksum mismatch");
				detail.setNote(reported == null ? "No checksum reported" : "Expected " + checksum + ", grader reported " + reported);
				details.add(detail);
			}
		}
		missingGraderInformation = details;
		return missing;
	}

	/**
	 * The same as {@link #getMissingGraderInformation(PackingShed)}.
	 */
	public Collection<Grader> getMissingGraderDetails(PackingShed<?> shed)
	{
		return getMissingGraderInformation(shed);
	}

	/**
	 * Records the checksum a grader reported for this file; a matching checksum takes the grader
	 * off the missing list.
	 */
	public void addGraderChecksum(Integer graderNumber, Integer checksum)
	{
		graderChecksums.put(graderNumber, checksum);
		// A mismatch only updates the map; that grader is listed again on the next
		// getMissingGraderInformation call.
		if (Objects.equals(checksum, this.checksum) && missingGraderInformation != null)
		{
			missingGraderInformation.removeIf(d -> Objects.equals(d.getGraderNumber(), graderNumber));
		}
	}

	/**
	 * The checksum of the given data (the grader hex text of the image): the sum of its bytes taken
	 * as unsigned values.
	 */
	public Integer processImageForChecksum(byte[] data)
	{
		int sum = 0;
		for (byte b : data)
		{
			// The mask reads each byte as 0 to 255: bytes 0x01 and 0xFF sum to 256, where the
			// signed value would have added -1 instead. An empty array gives 0.
			sum += b & 0xFF;
		}
		return sum;
	}

	/**
	 * The stored bytes of this image, or a null item when none are stored.
	 */
	public Uni<ResourceItem> getResourceItem(Mutiny.Session session)
	{
		// Without an id there is nothing to look up, so no query is run.
		return id == null ? Uni.createFrom().nullItem() : ResourceItem.find(session, id);
	}
}
