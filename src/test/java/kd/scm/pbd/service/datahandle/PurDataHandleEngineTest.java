/*
 * Runs the purchase data-handle engine on bill 1001 of the datahandle.json fixture. It checks the
 * row in pbd_schandleresult: its status, the substatus of its two entries, and the bill's
 * handlestatus, which must equal the result status. FaultAction fails a chosen sub-task through
 * the bill's faulttask field. Each run, retry and skip through the helper is followed by
 * Host.awaitThreads before results are read.
 */
package kd.scm.pbd.service.datahandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataLoader;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Host;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.pbd.business.PurDataHandleServiceHelper;

public class PurDataHandleEngineTest {

	/**
	 * Engine input as JSON: task config 1, bill 1001 of pur_dhbill, bill type order, and
	 * handlestatus as the field that receives the status.
	 */
	private static final String ARGS = "{\"taskConfigId\":1,\"sourceBillkey\":\"pur_dhbill\",\"sourceBillId\":\"1001\","
			+ "\"sourceBillType\":\"order\",\"sourceBillResultFiled\":\"handlestatus\"}";

	@Before
	public void setUp() {
		EntityStore.reset();
		DataLoader.load("datahandle.json");
	}

	@Test
	public void runsTasksInOrderToSuccessAndSecondRunStartsNothing() {
		DynamicObject result = run(ARGS);
		// In these tests 4 follows a finished task, 3 a failed one, 1 a task left unrun behind a
		// failure, and 5 a skipped one.
		assertResult(result, "4", "4", "4");
		assertEquals(100, result.getInt("progress"));
		DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
		assertEquals(101L, entries.get(0).getLong("subtask.id"));
		assertEquals(102L, entries.get(1).getLong("subtask.id"));

		run(ARGS);
		// A second run for the same bill adds no result row once the first has completed.
		assertEquals(1, resultIds().size());
	}

	@Test
	public void failedTaskIsRecordedThenRetrySucceeds() {
		setFault(102);
		DynamicObject result = run(ARGS);
		assertResult(result, "3", "4", "3");
		// The failed entry keeps the exception message in detail and a stack trace naming
		// FaultAction.execute in errinfo.
		DynamicObject failed = result.getDynamicObjectCollection("entryentity").get(1);
		assertEquals("fault in sub-task 102", failed.getString("detail"));
		assertTrue(failed.getString("errinfo").contains("FaultAction.execute"));

		// the latest result is not completed, so a run for another bill type starts nothing either
		run(ARGS.replace("order", "invoice"));
		assertEquals(1, resultIds().size());

		// The fault is cleared first so that the retry of the same result row can finish both
		// tasks.
		setFault(0);
		PurDataHandleServiceHelper.retryPurDataHandle(result.getLong("id"));
		Host.awaitThreads();
		result = latest();
		assertResult(result, "4", "4", "4");
		assertEquals(100, result.getInt("progress"));
	}

	@Test
	public void skipPassesOverFailedTaskAndRunsTheRest() {
		setFault(101);
		DynamicObject result = run(ARGS);
		assertResult(result, "3", "3", "1");

		PurDataHandleServiceHelper.skipPurDataHandle(result.getLong("id"));
		Host.awaitThreads();
		// The skipped first task shows 5, the second then ran to 4, and the whole result is 4.
		assertResult(latest(), "4", "5", "4");
	}

	@Test
	public void skipOfFailedLastTaskFinishes() {
		setFault(102);
		DynamicObject result = run(ARGS);
		PurDataHandleServiceHelper.skipPurDataHandle(result.getLong("id"));
		Host.awaitThreads();
		// Skipping a failed last task leaves nothing to run, so the result ends at 4 with the
		// second entry at 5.
		assertResult(latest(), "4", "4", "5");
	}

	@Test
	public void unknownConfigIsNotFound() {
		// Calling the engine directly, not through the helper, lets the not-found exception reach
		// the test, and no result row is written.
		PurDataHandleArgs args = SerializationUtils.fromJsonString(ARGS.replace(":1,", ":999,"),
				PurDataHandleArgs.class);
		try {
			new PurDataHandleEngine().doPurDataHandle(args);
			fail();
		} catch (KDBizException e) {
			assertTrue(e.getMessage().contains("配置未找到"));
		}
		assertEquals(0, resultIds().size());
	}

	private static DynamicObject run(String args) {
		new PurDataHandleServiceHelper().doPurDataHandle(args);
		Host.awaitThreads();
		return latest();
	}

	/**
	 * Checks the result status, the two entry statuses in order, and that the bill's handlestatus
	 * matches the result status.
	 */
	private static void assertResult(DynamicObject result, String status, String first, String second) {
		DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
		assertEquals(2, entries.size());
		assertEquals(status, result.getString("status"));
		assertEquals(first, entries.get(0).getString("substatus"));
		assertEquals(second, entries.get(1).getString("substatus"));
		assertEquals(status, BusinessDataServiceHelper.loadSingle(1001L, "pur_dhbill").getString("handlestatus"));
	}

	private static void setFault(long taskId) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(1001L, "pur_dhbill");
		bill.set("faulttask", taskId);
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	private static DynamicObjectCollection resultIds() {
		return QueryServiceHelper.query("pbd_schandleresult", "id",
				new QFilter[] { new QFilter("sourcebillid", "=", "1001") });
	}

	/**
	 * Takes the first result row for the bill; the tests keep a single row, so it is the one just
	 * run.
	 */
	private static DynamicObject latest() {
		return BusinessDataServiceHelper.loadSingle(resultIds().get(0).getLong("id"), "pbd_schandleresult");
	}
}
