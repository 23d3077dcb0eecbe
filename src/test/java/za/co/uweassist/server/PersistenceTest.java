/*
 * Checks that a farm stored through TestData, read back through IFarmService in a new transaction,
 * has the same JSON form as the stored object. It also checks that an unknown farm id reads back
 * as null.
 */
package za.co.uweassist.server;

import com.guicedee.client.IGuiceContext;

import org.junit.jupiter.api.Test;

import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.server.services.IFarmService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PersistenceTest
{
	@Test
	void aStoredFarmComesBackEqualFromANewSession()
	{
		Farm<?> farm = TestData.store(TestData.farm(false, 20));
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		Farm<?> read = TestData.inTransaction(session -> farms.getFarm(session, farm.getId(), null));
		assertEquals(TestData.json(farm), TestData.json(read));
		assertNull(TestData.inTransaction(session -> farms.getFarm(session, java.util.UUID.randomUUID(), null)));
	}
}
