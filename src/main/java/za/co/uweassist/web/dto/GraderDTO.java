package za.co.uweassist.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader as shown in and selected from the web client. Times are ISO local date-time text
 * (for example 2024-03-05T14:07:09.123).
 */
@Getter
@Setter
public class GraderDTO
{
	/**
	 * UUID text.
	 */
	private String id;
	private Integer graderNumber;
	private Integer stationNumber;

	private String lastClearedTime;
	private String lastStatsTime;
	private String lastAckTime;
	private String idleSinceTime;

	/**
	 * Seven standard weights numbered 1 to 7; all are primitive, so unset weights are 0.
	 */
	private double standardWeight1;
	private double standardWeight2;
	private double standardWeight3;
	private double standardWeight4;
	private double standardWeight5;
	private double standardWeight6;
	private double standardWeight7;
	private double wasteTare;

	private Integer filter;
	private Integer statsDisplayMode;
	private Integer style;
	private Integer signal;
	private String serial;
	private String module;
	private String firmware;

	/**
	 * enabled is primitive and false by default; selected is boxed and may be null.
	 */
	private boolean enabled;
	private Boolean selected;
	/**
	 * GraderStatus constant name.
	 */
	private String status;

	private Integer messagesReceived;
	private Integer messagesSuccess;
	private Integer messagesFailed;
	private Integer messagesCorrupt;
	/**
	 * The rates and ratio are held as given; this class does not derive them from the message
	 * counts.
	 */
	private double successRate;
	private double failureRate;
	private double successToFailRatio;

	private String stationFullName;
}
