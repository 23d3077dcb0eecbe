package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Message timing of a server. The getStatisticsMessage* names keep the "get" of the grader
 * command they time.
 */
@Getter
@Setter
public class ServerPropertiesDTO
{
	/**
	 * UUID text.
	 */
	private String id;
	/**
	 * Every timing is a primitive int, so each is 0 when not set. The message types each have
	 * their own delay, timeout and retry.
	 */
	private int serverInterval;
	private int generalMessageDelay;
	private int generalMessageTimeout;
	private int generalMessageRetry;
	private int getStatisticsMessageDelay;
	private int getStatisticsMessageTimeout;
	private int getStatisticsMessageRetry;
	/**
	 * GraderFirmwareVersions constant name.
	 */
	private String firmwareVersion;
}
