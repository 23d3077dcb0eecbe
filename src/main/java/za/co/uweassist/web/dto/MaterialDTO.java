package za.co.uweassist.web.dto;

import java.util.Comparator;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A packing material with the details of its image. Ordered by image (file) number, then id;
 * equality uses the same two keys.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialDTO implements Comparable<MaterialDTO>
{
	/**
	 * Sorts by file number first. Equal numbers fall back to id, and a null id sorts first.
	 */
	private static final Comparator<MaterialDTO> ORDER = Comparator.comparingInt(MaterialDTO::getFile)
			.thenComparing(MaterialDTO::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	/**
	 * UUID text.
	 */
	@EqualsAndHashCode.Include
	private String id;
	private String imageId;
	private int checksum;
	private int originalFileChecksum;
	private int size;
	/**
	 * Image number on the graders.
	 */
	@EqualsAndHashCode.Include
	private int file;
	private String extension;
	private int required;
	private boolean deleted;
	private int missingGraders;
	private List<MaterialMissingGraderDetailsDTO> missingGraderInformation;
	private String name;
	/**
	 * UUID text.
	 */
	private String materialCategoryId;

	/**
	 * Agrees with equals because both use only file and id, so sorted and hashed collections treat
	 * the same items as equal.
	 */
	@Override
	public int compareTo(MaterialDTO o)
	{
		return ORDER.compare(this, o);
	}
}
