/*
 * Runs the ES data sync event plug-in, the sync task, the upgrade task and the inspection task
 * against the estest fixture. Each test then checks the documents left in the test index and the
 * counters on pbd_data_sync_trigger rows. Every test starts from EsTestData.fresh, which reloads
 * the store and drops the index. Most tests then build the index with initIndex before running a
 * job, while the inspection test leaves that to the job. Helper methods read the index uuid, the
 * amount mapping type, the completed log count and a trigger row.
 */
package kd.scm.pbd.domain.model.esconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bec.model.EntityEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.EntityStore;
import kd.scm.pbd.domain.model.esconfig.event.PbdEsDataSyncEventServicePlugin;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsDataSyncTask;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsInspectionTask;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsUpgradeTask;
import kd.scm.pbd.domain.service.EsTestData;

import org.junit.Test;

public class PbdEsJobsTest {

    @Test
    public void handleEventSyncsSavedKeysDeletesDeletedOnesAndStampsTriggers() {
        EsConfig config = EsTestData.fresh();
        // fresh drops the index, so initIndex must run before the plug-in can write documents.
        EsTestData.SERVICE.initIndex(config);
        PbdEsDataSyncEventServicePlugin plugin = new PbdEsDataSyncEventServicePlugin();
        // A save event with keys 1 and 2 writes only those two goods, not goods 3 of the fixture.
        plugin.handleEvent(new EntityEvent("test_esgoods", "save", Arrays.asList("1", "2")));
        assertEquals("[1, 2]", EsTestData.docs().keySet().toString());
        plugin.handleEvent(new EntityEvent("test_esgoods", "delete", Collections.singletonList("1")));
        assertEquals("[2]", EsTestData.docs().keySet().toString());
        // Trigger 401, the event trigger, ends with total_count 2 after the save and the delete,
        // and gets a trigger time.
        DynamicObject trigger = trigger(401);
        assertEquals(2, trigger.getInt("total_count"));
        assertNotNull(trigger.getDate("trigged_time"));
        assertEquals(0, trigger(402).getInt("total_count")); // a schedule trigger
    }

    @Test
    public void dataSyncTaskFillsTheIndexOrUpdatesItFromAChildConfig() {
        EsConfig config = EsTestData.fresh();
        EsTestData.SERVICE.initIndex(config);
        // Trigger 402 is the schedule trigger of config 1, so this run fills the index with all
        // three goods.
        new PbdEsDataSyncTask().execute(RequestContext.get(), Collections.singletonMap("trigger", 402L));
        assertEquals("[1, 2, 3]", EsTestData.docs().keySet().toString());
        new PbdEsDataSyncTask().execute(RequestContext.get(), Collections.singletonMap("trigger", 403L)); // config 2 has a parent
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        // The run for 403 updates the parent's documents in place: goods 1 gains the remark of its
        // extension row, and goods 3 keeps its name.
        assertEquals("fresh", docs.get("1").get("remark"));
        assertEquals("葡萄", docs.get("3").get("name"));
        // Each run adds to the total_count of its own trigger only, so 402 and 403 each read 1.
        assertEquals(1, trigger(402).getInt("total_count"));
        assertEquals(1, trigger(403).getInt("total_count"));
        assertNotNull(trigger(403).getDate("trigged_time"));
    }

    @Test
    public void upgradeTaskRebuildsEveryEnabledIndex() {
        EsConfig config = EsTestData.fresh();
        EsTestData.SERVICE.initIndex(config);
        EsTestData.SERVICE.dataSync(config);
        // The uuid is read before the upgrade, and goods 3 is deleted from the store after the
        // sync, to see whether the upgrade rebuilds from current data.
        String uuid = uuid();
        EntityStore.delete("test_esgoods", 3L);
        new PbdEsUpgradeTask().execute(RequestContext.get(), Collections.emptyMap());
        // A new uuid means the index was deleted and created again, not just refilled; goods 3 is
        // gone and the child config's remark is back on goods 2.
        assertNotEquals(uuid, uuid());
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals("[1, 2]", docs.keySet().toString());
        assertEquals("ripe", docs.get("2").get("remark")); // child config 2
        assertEquals("1", trigger(401).getString("enable"));
    }

    @Test
    public void inspectionDispatchesUpgradeOnceKeepsSoundIndexAndRebuildsConflictingOne() {
        EsTestData.fresh();
        inspect(); // no completed upgrade yet: the upgrade job builds the index
        assertEquals(1, upgradeLogs());
        assertEquals("[1, 2, 3]", EsTestData.docs().keySet().toString());
        String uuid = uuid();
        // A second inspection leaves the completed log count at 1 and the uuid unchanged, so a
        // sound index is not rebuilt.
        inspect();
        assertEquals(1, upgradeLogs());
        assertEquals(uuid, uuid());

        // an index whose amount is a date conflicts with the configuration
        EsTestData.SERVICE.delIndex(new EsConfig(1L));
        // The index is built while property 104 says date, then the property is set back to
        // double, so the live mapping of amount and the configuration disagree.
        EsTestData.set("pbd_esmapping_property", 104, "datatype", "date");
        EsTestData.SERVICE.initIndex(new EsConfig(1L));
        EsTestData.set("pbd_esmapping_property", 104, "datatype", "double");
        uuid = uuid();
        // Inspection detects the conflict and rebuilds: a new uuid, amount mapped as double, all
        // three goods and the child's remark restored.
        inspect();
        assertNotEquals(uuid, uuid());
        assertEquals("double", amountType());
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals("[1, 2, 3]", docs.keySet().toString());
        assertEquals("fresh", docs.get("1").get("remark"));
        // total_count 3 for trigger 402 matches the three inspections run with it.
        assertEquals(3, trigger(402).getInt("total_count"));
        assertEquals("1", trigger(401).getString("enable"));
    }

    private static void inspect() {
        new PbdEsInspectionTask().execute(RequestContext.get(), Collections.singletonMap("trigger", 402L));
    }

    /**
     * Counts COMPLETED rows in sch_tasklog_details for the job id given in the filter.
     */
    private static int upgradeLogs() {
        return QueryServiceHelper.query("sch_tasklog_details", "id", new QFilter("job", "=", "4CL+MS4WALDU")
                .and("status", "=", "COMPLETED").toArray()).size();
    }

    /**
     * An index gets its uuid when it is created, so a changed uuid tells a rebuild apart from an
     * update of the same index.
     */
    private static String uuid() {
        return ((JSONObject) EsTestData.SERVICE.getIndexSetting(new EsConfig(1L))).getJSONObject("index").getString("uuid");
    }

    @SuppressWarnings("unchecked")
    private static Object amountType() {
        EsConfig config = new EsConfig(1L);
        Map<String, Object> mapping = (Map<String, Object>) EsTestData.SERVICE.getIndexMapping(config).get(config.getIndexName());
        return ((Map<String, Map<String, Object>>) mapping.get("properties")).get("amount").get("type");
    }

    private static DynamicObject trigger(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pbd_data_sync_trigger");
    }
}
