package za.co.seltavia.web.server.staff;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.uweassist.constants.actions.StaffIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.StaffAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffTest
{
	private static UWEServerMessage message(Map<String, Object> data)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(UUID.randomUUID());
		message.getData()
		       .putAll(data);
		return message;
	}

	private static List<StaffIdentifiableAction> updates(UWEServerMessage message)
	{
		return TestBus.sent("StaffUpdate", StaffIdentifiableAction.class, a -> message.getFarmId()
		                                                                                .equals(a.getServerMessage()
		                                                                                         .getFarmId()));
	}

	@Test
	void deleteStaffSendsOneDeleteAPerSelectedId()
	{
		UUID one = UUID.randomUUID();
		UUID two = UUID.randomUUID();
		UWEServerMessage message = message(Map.of("selectedStaff", List.of(Map.of("id", one.toString()), Map.of("staffId", two.toString()), "not an id")));
		assertEquals("success", TestBus.request("DeleteStaff", message));
		List<StaffIdentifiableAction> sent = updates(message);
		assertEquals(List.of(one, two), sent.stream()
		                                    .map(a -> a.getProperties()
		                                               .get("staffId"))
		                                    .toList());
		assertTrue(sent.stream()
		               .allMatch(a -> a.getStaffAction() == StaffAction.DeleteStaff));
	}

	@Test
	void resetChecksumsSendsTheResetForOneOrAllStaff()
	{
		UUID staffId = UUID.randomUUID();
		UWEServerMessage one = message(Map.of("staffId", staffId.toString()));
		assertEquals("success", TestBus.request("ResetStaffChecksums", one));
		StaffIdentifiableAction sent = updates(one).get(0);
		assertEquals(StaffAction.ResetStaffChecksums, sent.getStaffAction());
		assertEquals(staffId, sent.getProperties()
		                          .get("staffId"));

		UWEServerMessage all = message(Map.of());
		assertEquals("success", TestBus.request("ResetAllStaffChecksums", all));
		assertEquals(StaffAction.ResetAllStaffChecksums, updates(all).get(0)
		                                                             .getStaffAction());
	}

	@Test
	void aMissingStaffIdFails()
	{
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("DeleteStaff", message(Map.of("staffId", "x"))))
				           .getMessage()
				           .contains("DeleteStaff - No staff IDs provided for deletion"));
		assertTrue(assertThrows(IllegalStateException.class, () -> TestBus.request("ResetStaffChecksums", message(Map.of())))
				           .getMessage()
				           .contains("ResetStaffChecksums - Missing staffId in message data"));
	}
}
