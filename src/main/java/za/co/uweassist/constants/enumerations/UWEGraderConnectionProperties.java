package za.co.uweassist.constants.enumerations;

import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/**
 * Per-server serial timing: delay (ms), retry count and timeout (ms) for ordinary grader commands,
 * statistics polling, image transfers and image verification. Any value may be null.
 */
@Getter
@Setter
public class UWEGraderConnectionProperties<J extends UWEGraderConnectionProperties<J>>
{
	private UUID id;
	private Integer serverInterval;
	private Integer generalMessageDelay;
	private Integer generalMessageTimeout;
	/**
	 * A whole count; the mappers hand it over as a Double.
	 */
	private Integer generalMessageRetry;
	private Integer getStatisticsMessageDelay;
	private Integer getStatisticsMessageTimeout;
	/**
	 * This is held as a Double, unlike the other retry counts. configureForLora2 sets it to 2d.
	 */
	private Double getStatisticsMessageRetry;
	private Integer imageMessageDelay;
	private Integer imageMessageRetry;
	private Integer imageMessageTimeout;
	private Integer imageVerifyMessageDelay;
	private Integer imageVerifyMessageRetry;
	private Integer imageVerifyMessageTimeout;
	private GraderFirmwareVersions firmwareVersion;

	/**
	 * Marks the Integer overload as the one Jackson uses; two setters with the same name would
	 * otherwise conflict.
	 */
	@JsonSetter
	public void setGeneralMessageRetry(Integer generalMessageRetry)
	{
		this.generalMessageRetry = generalMessageRetry;
	}

	/**
	 * intValue truncates toward zero, so 2.9 becomes 2. A null stays null.
	 */
	public void setGeneralMessageRetry(Double generalMessageRetry)
	{
		this.generalMessageRetry = generalMessageRetry == null ? null : generalMessageRetry.intValue();
	}

	/**
	 * The defaults of a new server on LoRa-2 hardware.
	 */
	@SuppressWarnings("unchecked")
	public J configureForLora2()
	{
		// Delays and timeouts are in milliseconds: 3000 waits 3 s before a command and 5000 allows
		// 5 s for a reply. The id and serverInterval keep their values.
		firmwareVersion = GraderFirmwareVersions.Lora2;
		generalMessageDelay = 3000;
		generalMessageTimeout = 5000;
		generalMessageRetry = 2;
		getStatisticsMessageDelay = 3000;
		getStatisticsMessageTimeout = 5000;
		getStatisticsMessageRetry = 2d;
		imageMessageDelay = 3000;
		imageMessageTimeout = 5000;
		imageMessageRetry = 2;
		imageVerifyMessageDelay = 3000;
		imageVerifyMessageTimeout = 5000;
		imageVerifyMessageRetry = 2;
		// The cast holds only while each subclass names itself as J.
		return (J) this;
	}
}
