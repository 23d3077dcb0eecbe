/*
 * Sends the DeleteStaff, ResetStaffChecksums and ResetAllStaffChecksums requests through TestBus
 * against farms seeded with numbered staff rows. The staff are then read back through
 * IStaffService. Each read goes through TestData.eventually with a condition on the returned list,
 * and each check is built around that condition. Each test stores its own farm under a different
 * port base, so their staff lists do not mix.
 */
package za.co.seltavia.web.server.staff;

import com.guicedee.client.IGuiceContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.staff.PackingStaff;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.server.services.IStaffService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffTest
{
	/**
	 * Copies the given entries into the message data and sets only the farm id; no shed or socket
	 * is set.
	 */
	private static UWEServerMessage message(UUID farmId, Map<String, Object> data)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farmId);
		message.getData()
		       .putAll(data);
		return message;
	}

	/**
	 * A stored farm with staff members 1 to count, each with a checksum from grader 1.
	 */
	private static Farm<?> farm(int comPortBase, int count)
	{
		Farm<?> farm = TestData.store(TestData.farm(false, comPortBase));
		for (int number = 1; number <= count; number++)
		{
			PackingStaff staff = new PackingStaff();
			staff.setId(UUID.randomUUID());
			staff.setStaffId(number);
			staff.getGraderChecksums()
			     .put(1, 5);
			// The staff number goes into both the staff_id column and the JSON. Grader 1's
			// checksum is 5, the value the reset test expects to survive on the member not reset.
			TestData.insert("insert into staff (farm_id, staff_id, data) values (:farm, :staff, :data)", Map.of("farm", farm.getId(), "staff", number, "data", TestData.json(staff)));
		}
		return farm;
	}

	private static List<PackingStaff> stored(Farm<?> farm, Predicate<List<PackingStaff>> until)
	{
		IStaffService<?> staff = IGuiceContext.get(IStaffService.class);
		// The predicate is the condition passed to eventually. all -> true takes the list as first
		// read.
		return TestData.eventually(() -> TestData.inTransaction(session -> staff.getAllStaff(session, farm, null)), until);
	}

	@Test
	void deleteStaffDeletesEachSelectedMember()
	{
		Farm<?> farm = farm(310, 3);
		List<PackingStaff> staff = stored(farm, all -> true);
		// The selection holds an "id" map, a "staffId" map and a plain string. The expected result
		// shows that both map forms delete their member and the string does not fail the request.
		UWEServerMessage message = message(farm.getId(), Map.of("selectedStaff", List.of(Map.of("id", staff.get(0)
		                                                                                                   .getId()
		                                                                                                   .toString()), Map.of("staffId", staff.get(1)
		                                                                                                                                        .getId()
		                                                                                                                                        .toString()), "not an id")));
		assertEquals("success", TestBus.request("DeleteStaff", message));
		// Waits for one member to remain and expects it to be number 3, the one not selected.
		assertEquals(List.of(3), stored(farm, all -> all.size() == 1).stream()
		                                                            .map(PackingStaff::getStaffId)
		                                                            .toList());
	}

	@Test
	void resetChecksumsClearOneOrAllMembersChecksums()
	{
		Farm<?> farm = farm(312, 2);
		UUID first = stored(farm, all -> true).get(0)
		                                      .getId();
		assertEquals("success", TestBus.request("ResetStaffChecksums", message(farm.getId(), Map.of("staffId", first.toString()))));
		// Resetting the first member empties only its map, and the second keeps {1=5}. The first
		// member's empty map is the wait condition.
		assertEquals(List.of(Map.of(), Map.of(1, 5)), checksums(stored(farm, all -> all.get(0)
		                                                                               .getGraderChecksums()
		                                                                               .isEmpty())));

		// An empty data map is enough for the reset-all request.
		assertEquals("success", TestBus.request("ResetAllStaffChecksums", message(farm.getId(), Map.of())));
		// The wait condition is the second member's map becoming empty; both must then be empty.
		assertEquals(List.of(Map.of(), Map.of()), checksums(stored(farm, all -> all.get(1)
		                                                                           .getGraderChecksums()
		                                                                           .isEmpty())));
	}

	private static List<Map<Integer, Integer>> checksums(List<PackingStaff> staff)
	{
		// Returns the checksum maps in the list's order, to compare with the expected maps.
		return staff.stream()
		            .map(PackingStaff::getGraderChecksums)
		            .toList();
	}

	@Test
	void aMissingStaffIdFails()
	{
		// A lone "staffId" entry is not a "selectedStaff" list, so DeleteStaff finds no ids to
		// delete.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("DeleteStaff", message(UUID.randomUUID(), Map.of("staffId", "x"))))
				           .getMessage()
				           .contains("DeleteStaff - No staff IDs provided for deletion"));
		// ResetStaffChecksums with empty data fails on the missing staffId.
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("ResetStaffChecksums", message(UUID.randomUUID(), Map.of())))
				           .getMessage()
				           .contains("ResetStaffChecksums - Missing staffId in message data"));
	}
}
