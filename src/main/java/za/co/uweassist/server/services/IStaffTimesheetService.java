package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import za.co.uweassist.client.staff.PackingStaffTimesheet;

/**
 * Packing session timesheets, always looked up by session id.
 */
public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>>
{
	/**
	 * Every timesheet of the session, whatever its station.
	 */
	Uni<List<PackingStaffTimesheet>> getTimesheets(Mutiny.Session session, UUID packingSessionId);

	/**
	 * The session's timesheets at one station, or at every station for a negative station number.
	 */
	Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, int stationNumber);
}
