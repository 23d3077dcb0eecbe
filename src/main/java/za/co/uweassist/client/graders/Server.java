package za.co.uweassist.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A grader bus controller on one COM port, with the graders it hosts. properties holds the message
 * timings used to build serial commands for it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Server
{
	/**
	 * Setters return this (chain = true), so they can be strung together.
	 */
	private UUID id;
	private Integer serverNumber;
	private boolean enabled;
	private Integer graderCount;
	private Integer firstStation;
	private Integer lastStation;
	private Integer firstGrader;
	private Integer lastGrader;
	private ComPortConnection<?> connection;
	private UWEGraderConnectionProperties<?> properties;
	/**
	 * Final, so no setter is generated; callers change the graders by mutating this list.
	 */
	private final List<Grader> graders = new ArrayList<>();

	/**
	 * The state of the server's COM port connection; null without a connection.
	 */
	@JsonIgnore
	public ComPortStatus getStatus()
	{
		return connection == null ? null : connection.getComPortStatus();
	}

	/**
	 * The number of graders on this server that are online.
	 */
	@JsonIgnore
	public Integer getGraderActiveCount()
	{
		// Null entries are skipped, and GraderResponseMissing or a null status does not count.
		return (int) graders.stream()
		                    .filter(g -> g != null && g.getStatus() == GraderStatus.Online)
		                    .count();
	}
}
