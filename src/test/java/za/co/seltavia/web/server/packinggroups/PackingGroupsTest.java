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
import za.co.uweassist.constants.actions.UWEServerMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PackingGroupsTest
{
	@Test
	void createPackingGroupQueuesTheGroupForTheFarmAndNeedsTheGroup() throws Exception
	{
		Farm<?> farm = TestData.store(TestData.farm(false, 360));
		String group = "{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"Group A\"}";

		assertEquals("done", TestBus.requestQueue("CreatePackingGroup", TestData.json(TestData.message(farm, "packingGroup", group))));
		JsonNode update = new ObjectMapper().readTree(TestBus.sent("queue:FarmUpdate", String.class, json -> json.contains(farm.getId()
		                                                                                                                       .toString()))
		                                                     .get(0));
		assertEquals("AddPackingGroup", update.get("farmAction")
		                                      .asText());
		assertEquals(group, update.at("/serverMessage/data/packingGroup")
		                          .asText());

		UWEServerMessage missing = TestData.message(farm);
		assertThrows(IllegalStateException.class, () -> TestBus.requestQueue("CreatePackingGroup", TestData.json(missing)));
	}

	@Test
	void createPackingGroupWritesBackADescribedGroupWithTheFarmsInstructions() throws Exception
	{
		Farm<?> farm = TestData.farm(false, 362);
		PackInstruction apples = new PackInstruction();
		apples.setId(UUID.randomUUID());
		apples.setName("Apples");
		apples.setFileNumber(1);
		farm.getPackInstructions()
		    .add(apples);
		TestData.store(farm);
		String group = "{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"Group B\",\"description\":\"Apples first\",\"instruction1\":{\"id\":\"" + apples.getId() + "\"}}";

		assertEquals("done", TestBus.requestQueue("CreatePackingGroup", TestData.json(TestData.message(farm, "packingGroup", group))));
		ObjectMapper json = new ObjectMapper();
		JsonNode written = json.readTree(json.readTree(TestBus.sent("queue:FarmUpdate", String.class, s -> s.contains(farm.getId()
		                                                                                                                   .toString()))
		                                                      .get(0))
		                                     .at("/serverMessage/data/packingGroup")
		                                     .asText());
		assertEquals(List.of("Apples first", "Apples"), List.of(written.get("description")
		                                                               .asText(), written.at("/instruction1/name")
		                                                                                 .asText()));
	}
}
