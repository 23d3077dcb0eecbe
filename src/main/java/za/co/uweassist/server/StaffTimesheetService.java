/*
 * Reads a packing session's staff timesheets from their JSON rows and can narrow them to one
 * station.
 */
package za.co.uweassist.server;

import com.google.inject.Singleton;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.server.services.IStaffTimesheetService;

/**
 * The staff timesheets of each packing session, one row per timesheet.
 */
@Singleton
public class StaffTimesheetService implements IStaffTimesheetService<StaffTimesheetService>
{
	@Override
	public Uni<List<PackingStaffTimesheet>> getTimesheets(Mutiny.Session session, UUID packingSessionId)
	{
		return JsonRows.list(session, "select data from staff_timesheet where packing_session_id = :session", Map.of("session", packingSessionId), PackingStaffTimesheet.class);
	}

	@Override
	public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, int stationNumber)
	{
		// A negative stationNumber keeps every timesheet. Otherwise only timesheets with that
		// station are kept, and those with no station are dropped; for example, 2 keeps only
		// station 2. removeIf works here because JsonRows.list returns an ArrayList.
		return getTimesheets(session, packingSessionId).map(sheets -> {
			if (stationNumber >= 0)
			{
				sheets.removeIf(sheet -> sheet.getStationNumber() == null || sheet.getStationNumber() != stationNumber);
			}
			return sheets;
		});
	}
}
