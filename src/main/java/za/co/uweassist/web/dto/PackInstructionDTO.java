/*
 * Carries a pack instruction's limits, rates, pallet and box sizes, up to three material images,
 * barcode summaries and the graders still missing it; Jackson fills it from JSON or a map.
 */
package za.co.uweassist.web.dto;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader pack instruction. Also read straight from a client message's data map, whose other
 * keys are ignored.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackInstructionDTO
{
	private UUID id;
	private String name;
	/**
	 * The grader file index as decimal text.
	 */
	private String fileNumber;
	/**
	 * Defaults to false, so a message without a deleted key reads as not deleted.
	 */
	private Boolean deleted = false;
	private Integer checksum;
	private String description;

	private Double berryWeight;
	private Double berrySizeLow;
	private Double berrySizeHigh;
	private Double lowLimit;
	private Double highLimit;
	private Double unitWeight;
	private Integer unitsPerPallet;
	private Integer unitsPerBox;
	private Double centsBonusPerStaffMember;
	private Double tokenRating;
	private Double tokenEkwRate;
	private Double tareLowLimit;
	private Double tareHighLimit;
	private Double lockoutLowLimit;
	private Double lockoutDelay;

	/**
	 * A count held apart from the detail list below; nothing here keeps the two in step.
	 */
	private Integer missingGraders;
	private List<InstructionMissingGraderDetailsDTO> missingGraderInformation;

	/**
	 * Three fixed image slots rather than a list; any of them may be null.
	 */
	private MaterialDTO image1;
	private MaterialDTO image2;
	private MaterialDTO image3;

	/**
	 * The overall barcode counts; dailySummaries holds the same counts per day.
	 */
	private BarcodeBatchSummaryDTO summary;
	private Map<LocalDate, BarcodeBatchSummaryDTO> dailySummaries;

	/**
	 * Warning and reached thresholds for box and pallet counts, next to the printed and scanned
	 * totals.
	 */
	private Integer boxCountWarning;
	private Integer boxCountReached;
	private Integer palletCountWarning;
	private Integer palletCountReached;
	private Integer totalPrinted;
	private Integer totalScanned;
}
