package za.co.seltavia.web.server.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.web.dto.BlockDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlocksTest
{
	private static Farm<?> farm;

	@BeforeAll
	static void storeFarm()
	{
		farm = TestData.store(TestData.farm(false, 320));
	}

	private static BlockDTO block()
	{
		BlockDTO block = new BlockDTO();
		block.setId(UUID.randomUUID());
		return block;
	}

	@Test
	void deleteBlockSendsOneDeleteForEachSelectedBlock()
	{
		List<BlockDTO> blocks = new ArrayList<>(List.of(block(), block()));

		assertEquals("success", TestBus.request("DeleteBlock", TestData.message(farm, "selectedBlocks", blocks)));
		Set<Object> deleted = TestBus.farmUpdates(farm.getId(), FarmAction.DeleteBlock)
		                             .stream()
		                             .map(update -> update.getServerMessage()
		                                                  .getData()
		                                                  .get("blockId"))
		                             .collect(Collectors.toSet());
		assertEquals(Set.of(blocks.get(0)
		                          .getId()
		                          .toString(), blocks.get(1)
		                                             .getId()
		                                             .toString()), deleted);
	}

	@Test
	void deleteBlockWithoutASelectionSendsNothing()
	{
		UWEServerMessage message = TestData.message(farm);
		message.setFarmId(UUID.randomUUID());

		assertEquals("success", TestBus.request("DeleteBlock", message));
		assertTrue(TestBus.farmUpdates(message.getFarmId(), FarmAction.DeleteBlock)
		                  .isEmpty());
	}

	@ParameterizedTest
	@CsvSource({"ResetAllBlockChecksum, ResetAllBlockChecksumsAction", "ResetBlockChecksum, ResetBlockChecksumsAction"})
	void resetChecksumsSendTheirFarmUpdate(String address, FarmAction action)
	{
		UWEServerMessage message = TestData.message(farm, "stationNumber", 3);

		assertEquals("success", TestBus.request(address, message));
		assertEquals(3, TestBus.farmUpdates(farm.getId(), action)
		                       .get(0)
		                       .getServerMessage()
		                       .getData()
		                       .get("stationNumber"));
	}
}
