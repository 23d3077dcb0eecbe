package za.co.uweassist.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.UUID;

/**
 * One weighing/packing unit on a server bus, identified by its grader number and placed at a
 * station. Graders order by grader number (then id), so sorted sets hold one grader per number.
 */
@Getter
@Setter
public class Grader<J extends Grader<J>> implements Comparable<Grader<?>>
{
	/**
	 * Two graders with the same number and id compare as 0, so a TreeSet keeps one of them; a null
	 * number sorts last.
	 */
	private static final Comparator<Grader<?>> ORDER = Comparator
			.comparing((Grader<?> g) -> g.getGraderNumber(), Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(g -> g.getId(), Comparator.nullsLast(Comparator.naturalOrder()));

	private UUID id;
	private Integer graderNumber;
	private Integer stationNumber;
	private boolean enabled;
	/**
	 * Part of the current session's selection.
	 */
	private boolean selected;
	private GraderStatus status;
	private LocalDateTime lastClearedTime;
	private LocalDateTime lastStatsTime;
	private LocalDateTime lastAckTime;
	private LocalDateTime idleSinceTime;
	private double standardWeight1;
	private double standardWeight2;
	private double standardWeight3;
	private double standardWeight4;
	private double standardWeight5;
	private double standardWeight6;
	private double standardWeight7;
	private Integer filter;
	private Integer statsDisplayMode;
	private Integer style;
	private double wasteTare;
	private Integer signal;
	private String serial;
	private String module;
	private String firmware;
	private long messagesReceived;
	private long messagesSuccess;
	private long messagesFailed;
	private long messagesCorrupt;

	/**
	 * Successful messages as a percentage of the messages received.
	 */
	@JsonIgnore
	public double getSuccessRate()
	{
		// Without the zero check the double division would give NaN. Example: 150 successes of 200
		// received give 75.0.
		return messagesReceived == 0 ? 0 : messagesSuccess * 100.0 / messagesReceived;
	}

	/**
	 * Failed messages as a percentage of the messages received.
	 */
	@JsonIgnore
	public double getFailureRate()
	{
		return messagesReceived == 0 ? 0 : messagesFailed * 100.0 / messagesReceived;
	}

	/**
	 * Successful messages per failed one; the success count itself when none failed.
	 */
	@JsonIgnore
	public double getSuccessToFailRatio()
	{
		// Example: 150 successes and 50 failures give 3.0; with 0 failures the result is 150.
		return messagesFailed == 0 ? messagesSuccess : (double) messagesSuccess / messagesFailed;
	}

	@JsonIgnore
	public String getStationFullName()
	{
		return Station.fullName(stationNumber);
	}

	/**
	 * This grader's entry, as stored with its farm.
	 */
	@JsonIgnore
	public Entry getDb()
	{
		// A new Entry on each call; it holds no state of its own and acts on this grader.
		return new Entry();
	}

	@Override
	public int compareTo(Grader<?> o)
	{
		return ORDER.compare(this, o);
	}

	public class Entry
	{
		/**
		 * Ends the grader's service: it is disabled.
		 */
		public void expire()
		{
			// Writes the enclosing grader's enabled field.
			enabled = false;
		}
	}
}
