/*
 * Tests the block requests DeleteBlock, ResetBlockChecksum and ResetAllBlockChecksum over the
 * event bus, then reads the farm back with TestData.stored. TestData.stored polls for up to five
 * seconds because the change is stored after the reply. Each test that changes blocks stores its
 * own farm, so no test sees another's blocks.
 */
package za.co.seltavia.web.server.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Block;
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
		// Only the delete test without a selection uses this farm, and it then replaces the farm
		// id with a random one.
		farm = TestData.store(TestData.farm(false, 320));
	}

	private static BlockDTO dto(Block block)
	{
		BlockDTO dto = new BlockDTO();
		dto.setId(block.getId());
		return dto;
	}

	/**
	 * The farm's stored blocks, each with a checksum from graders 1 (at station 1) and 3 (at
	 * station 3).
	 */
	private static List<Block> blocks(Farm<?> own, int count)
	{
		for (int i = 0; i < count; i++)
		{
			Block block = new Block();
			block.setId(UUID.randomUUID());
			// Grader 1 gets checksum 5 and grader 3 checksum 7, so each block's map prints as
			// {1=5, 3=7} until a reset.
			block.getGraderChecksums()
			     .putAll(Map.of(1, 5, 3, 7));
			own.getBlocks()
			   .add(block);
		}
		TestData.store(own);
		return own.getBlocks();
	}

	private static List<UUID> ids(List<Block> blocks)
	{
		return blocks.stream()
		             .map(Block::getId)
		             .toList();
	}

	@Test
	void deleteBlockDeletesEachSelectedBlock()
	{
		Farm<?> own = TestData.farm(false, 322);
		List<Block> blocks = blocks(own, 3);
		// Deleting the first and third of three blocks should leave only the second, which the
		// wait for one block and the id check below confirm.
		List<BlockDTO> selected = new ArrayList<>(List.of(dto(blocks.get(0)), dto(blocks.get(2))));

		assertEquals("success", TestBus.request("DeleteBlock", TestData.message(own, "selectedBlocks", selected)));
		assertEquals(List.of(blocks.get(1)
		                           .getId()), ids(TestData.stored(own.getId(), f -> f.getBlocks()
		                                                                             .size() == 1)
		                                                  .getBlocks()));
	}

	@Test
	void deleteBlockWithoutASelectionSendsNothing()
	{
		UWEServerMessage message = TestData.message(farm);
		// The message has no selectedBlocks entry and a farm id that no farm has. With nothing
		// found, farmUpdates waits its full five seconds before returning an empty list.
		message.setFarmId(UUID.randomUUID());

		assertEquals("success", TestBus.request("DeleteBlock", message));
		assertTrue(TestBus.farmUpdates(message.getFarmId(), FarmAction.DeleteBlock)
		                  .isEmpty());
	}

	/**
	 * One station's graders' block checksums, or every block checksum.
	 */
	@ParameterizedTest
	@CsvSource({"ResetBlockChecksum, 324, '{3=7}'", "ResetAllBlockChecksum, 326, '{}'"})
	void resetChecksumsClearTheBlocksChecksums(String address, int comPortBase, String left)
	{
		Farm<?> own = TestData.farm(false, comPortBase);
		blocks(own, 2);

		// With station 1, the single reset drops only grader 1's checksum and leaves {3=7}. The
		// reset of all leaves {} whatever the station.
		assertEquals("success", TestBus.request(address, TestData.message(own, "stationNumber", 1)));
		// Neither expected result has key 1 on the second block, so one wait condition serves both
		// rows.
		Farm<?> stored = TestData.stored(own.getId(), f -> !f.getBlocks()
		                                                     .get(1)
		                                                     .getGraderChecksums()
		                                                     .containsKey(1));
		assertEquals(List.of(left, left), stored.getBlocks()
		                                        .stream()
		                                        .map(block -> block.getGraderChecksums()
		                                                           .toString())
		                                        .toList());
	}
}
