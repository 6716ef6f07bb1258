/*
 * Checks that forceUpdateFail, called with the value order, rewrites the matching rows of
 * pbd_scdatahandlefail loaded from the datahandle.json fixture and leaves the other rows alone.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataLoader;
import kd.bos.standin.EntityStore;

public class PbdScDataHandleFailHelperTest {

	@Test
	public void forceUpdateFailMarksMatchingFailuresAsSuccess() {
		// Resetting the store before loading keeps rows saved by other tests out of the fixture's
		// state.
		EntityStore.reset();
		DataLoader.load("datahandle.json");

		PbdScDataHandleFailHelper.forceUpdateFail("order");

		for (long id = 1; id <= 2; id++) { // config_tag matches, config matches
			DynamicObject row = load(id);
			assertEquals("success", row.getString("state"));
			assertEquals(RequestContext.get().getCurrUserId(), row.getLong("modifier"));
			assertNotNull(row.getDate("modifytime"));
			assertEquals("PbdScDataHandleFailHelper#forceUpdateFail", row.getString("result"));
			assertNotNull(row.getString("config"));
		}
		// Row 3 keeps state fail and row 4 keeps an empty modify time, which shows the update
		// reached rows 1 and 2 only.
		assertEquals("fail", load(3).getString("state"));
		assertNull(load(4).get("modifytime"));
	}

	private static DynamicObject load(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "pbd_scdatahandlefail");
	}
}
