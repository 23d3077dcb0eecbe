/*
 * Checks the CreatePackingGroup queue listener. A message whose data holds a group as JSON text is
 * answered with "done", a FarmUpdate carrying that same text under the AddPackingGroup action is
 * sent, and the stored farm gains the group. Without the group in the data, the listener throws
 * IllegalStateException. A second case shows that an instruction named in the group only by id is
 * filled in from the farm's own instructions.
 */
package za.co.seltavia.web.server.packinggroups;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.constants.actions.UWEServerMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PackingGroupsTest
{
	@Test
	void createPackingGroupStoresTheGroupOnTheFarmAndNeedsTheGroup() throws Exception
	{
		Farm<?> farm = TestData.store(TestData.farm(false, 360));
		UUID id = UUID.randomUUID();
		// The group is sent as a JSON string, and the farm update is expected to carry back
		// exactly that text.
		String group = "{\"id\":\"" + id + "\",\"name\":\"Group A\"}";

		assertEquals("done", TestBus.requestQueue("CreatePackingGroup", TestData.json(TestData.message(farm, "packingGroup", group))));
		// FarmUpdate queue messages are read as JSON text and picked out by the farm id appearing
		// in them.
		JsonNode update = new ObjectMapper().readTree(TestBus.sent("queue:FarmUpdate", String.class, json -> json.contains(farm.getId()
		                                                                                                                       .toString()))
		                                                     .get(0));
		assertEquals("AddPackingGroup", update.get("farmAction")
		                                      .asText());
		assertEquals(group, update.at("/serverMessage/data/packingGroup")
		                          .asText());
		// The condition given to TestData.stored asks for the farm once it has a group. Exactly
		// the one new id is expected.
		assertEquals(List.of(id), TestData.stored(farm.getId(), f -> !f.getPackingGroups()
		                                                               .isEmpty())
		                                  .getPackingGroups()
		                                  .stream()
		                                  .map(PackInstructionGroup::getId)
		                                  .toList());

		// The same farm, with no packingGroup key in the data.
		UWEServerMessage missing = TestData.message(farm);
		assertThrows(IllegalStateException.class, () -> TestBus.requestQueue("CreatePackingGroup", TestData.json(missing)));
	}

	@Test
	void createPackingGroupStoresADescribedGroupWithTheFarmsInstructions()
	{
		Farm<?> farm = TestData.farm(false, 362);
		PackInstruction apples = new PackInstruction();
		apples.setId(UUID.randomUUID());
		apples.setName("Apples");
		apples.setFileNumber(1);
		farm.getPackInstructions()
		    .add(apples);
		TestData.store(farm);
		UUID id = UUID.randomUUID();
		// instruction1 names the farm's instruction by id alone. The stored group's instruction1
		// is still expected to have the name Apples, which only the farm's copy holds.
		String group = "{\"id\":\"" + id + "\",\"name\":\"Group B\",\"description\":\"Apples first\",\"instruction1\":{\"id\":\"" + apples.getId() + "\"}}";

		assertEquals("done", TestBus.requestQueue("CreatePackingGroup", TestData.json(TestData.message(farm, "packingGroup", group))));
		PackInstructionGroup written = TestData.stored(farm.getId(), f -> !f.getPackingGroups()
		                                                                   .isEmpty())
		                                       .getPackingGroups()
		                                       .get(0);
		assertEquals(List.of(id, "Apples first", "Apples"), List.of(written.getId(), written.getDescription(), written.getInstruction1()
		                                                                                                             .getName()));
	}
}
