/*
 * Exercises EsConfigService of the pur application against the test index. It covers creating and
 * deleting the index and its settings, full paged sync, and sync and delete by business keys. It
 * also covers partial document updates and child configurations that write into a parent's index.
 * Tests begin with EsTestData.fresh and initIndex, and read results back through EsTestData.docs,
 * which maps document id to source. EsTestData.set changes configuration rows in the store to
 * drive the error and parent-handling cases.
 */
package kd.scm.pbd.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataLoader;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

import org.elasticsearch.ElasticsearchStatusException;
import org.junit.Test;

public class EsConfigServiceTest {

    private static final EsConfigService service = EsTestData.SERVICE;

    @Test
    @SuppressWarnings("unchecked")
    public void initIndexSettingsAndDelIndex() {
        EsConfig config = EsTestData.fresh();
        service.initIndex(config);
        service.initIndex(config); // the index exists: the same mapping is put again
        // The mapping response nests field definitions under the index name and then properties.
        Map<String, Map<String, Object>> props = (Map<String, Map<String, Object>>) ((Map<String, Object>) service.getIndexMapping(config)
                .get(config.getIndexName())).get("properties");
        assertEquals("ngram_analyzer", props.get("name").get("analyzer"));
        assertEquals(2.0, props.get("name").get("boost"));
        assertEquals("keyword", props.get("name_py").get("type"));
        assertEquals("keyword", props.get("status").get("type")); // combo
        assertEquals("keyword", props.get("status_name").get("type"));
        assertEquals("date", props.get("biztime").get("type"));
        assertEquals("nested", props.get("entries").get("type"));
        // Index settings come back as strings, so 8 and 20000 are compared as text.
        assertEquals("8", index(config).getString("max_ngram_diff"));
        // updateIndexSetting takes full keys with the index. prefix, while getIndexSetting returns
        // them nested under index.
        service.updateIndexSetting(config, Collections.singletonMap("index.max_result_window", 20000));
        assertEquals("20000", index(config).getString("max_result_window"));

        // Setting property 104 to date while the index already maps amount otherwise makes
        // initIndex put a conflicting mapping; the server's error reaches the caller as a
        // KDBizException that carries the server message.
        EsTestData.set("pbd_esmapping_property", 104, "datatype", "date");
        try {
            service.initIndex(new EsConfig(1L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("mapper [amount] of different type"));
        }

        service.delIndex(config);
        service.delIndex(config); // absent: no error
        try {
            // After deletion, reading settings raises the client's ElasticsearchStatusException
            // with status 404, not a KDBizException.
            service.getIndexSetting(config);
            fail();
        } catch (ElasticsearchStatusException e) {
            assertEquals(404, e.status().getStatus());
        }
    }

    /**
     * Returns the settings held under the index key of the getIndexSetting JSON.
     */
    private static JSONObject index(EsConfig config) {
        return ((JSONObject) service.getIndexSetting(config)).getJSONObject("index");
    }

    @Test
    public void dataSyncWritesAKeySpanningTwoPagesOnce() {
        EsConfig config = EsTestData.fresh();
        service.initIndex(config);
        // rows by id: goods 1 gives 4999 entry rows, goods 2 three (the 5000th row and two on the next page), goods 3 one
        entries(1, 4999);
        entries(2, 3);
        // Total and success count 3 show each goods is written once, even though the rows of goods
        // 2 are split across the page break.
        EsSyncResult result = service.dataSync(config);
        assertEquals(3, result.getTotal());
        assertEquals(3, result.getSuccessCount());
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals(4999, ((List<?>) docs.get("1").get("entries")).size());
        assertEquals(3, ((List<?>) docs.get("2").get("entries")).size());
        assertEquals("葡萄", docs.get("3").get("name"));
    }

    /**
     * Replaces the entry rows of one goods with count new rows whose qty runs from 0 to count - 1,
     * then saves it.
     */
    private static void entries(long id, int count) {
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(id, "test_esgoods");
        DynamicObjectCollection entries = goods.getDynamicObjectCollection("entries");
        // Clearing first drops the fixture's own entry rows so the row count is exact.
        entries.clear();
        for (int i = 0; i < count; i++) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("qty", i);
            entries.add(entry);
        }
        SaveServiceHelper.save(new DynamicObject[]{goods});
    }

    @Test
    public void syncByKeysDeleteByKeysAndDocumentUpdates() {
        EsConfig config = EsTestData.fresh();
        service.initIndex(config);
        // Only keys 1 and 3 are synced, so the total is 2 and document 2 is absent.
        assertEquals(2, service.dataSyncByBusinessKeys(config, Arrays.asList("1", "3")).getTotal());
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(docs.keySet().toArray()));
        Map<String, Object> apple = docs.get("1");
        // businesskey is stored as a number although the keys are passed as strings.
        assertEquals(1, apple.get("businesskey"));
        assertEquals("已审核", apple.get("status_name"));
        // name_py holds both the full pinyin and the initials of the name.
        assertTrue(((List<?>) apple.get("name_py")).containsAll(Arrays.asList("pingguo", "pg")));
        assertEquals(Arrays.asList(Collections.singletonMap("qty", 2), Collections.singletonMap("qty", 3)), apple.get("entries"));

        // After these calls, document 2 keeps the status_name it was synced with, because
        // updateByQuery touches only documents with status C, and document 1 is now the only one.
        service.delDataByBusinessKeys(config, Collections.singletonList("3"));
        service.dataSyncByBusinessKeys(config, Collections.singletonList("2"));
        service.updateIndexDoc(config, Collections.singletonList(new EsBatchValue("2", new EsPropertyValue[]{new EsPropertyValue("amount", 99)})));
        service.updateByQuery(config, Collections.singletonList(new EsFilterField("status", "=", "C")),
                new EsPropertyValue[]{new EsPropertyValue("status_name", "done")});
        docs = EsTestData.docs();
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(docs.keySet().toArray()));
        assertEquals(99, docs.get("2").get("amount"));
        assertEquals("暂存", docs.get("2").get("status_name"));
        assertEquals("done", docs.get("1").get("status_name"));
    }

    @Test
    public void childConfigUpdatesParentDocumentsAndNullsItsFieldsOnDelete() {
        EsConfig parent = EsTestData.fresh();
        service.initIndex(parent);
        service.dataSync(parent);
        EsConfig child = new EsConfig(2L);
        service.initIndex(child); // adds remark to the parent's index
        // no parent document 9: the update of its page fails
        DataLoader.load(JSON.parseObject("{'test_esgoodsext': [{'id': 9, 'remark': 'orphan'}]}"));
        // dataUpdate fails on the missing parent document 9, and the error names page 1. The
        // success count is 0 for all three rows, yet documents 1 and 2 still get their remarks.
        EsSyncResult result = service.dataUpdate(child);
        assertEquals(3, result.getTotal());
        assertEquals(0, result.getSuccessCount());
        assertTrue(result.getErrorInfos().get(0).startsWith("curPage:1,"));
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(docs.keySet().toArray()));
        assertEquals("fresh", docs.get("1").get("remark"));
        assertEquals("ripe", docs.get("2").get("remark"));

        // Deleting through a child config keeps the parent document. It sets the child's field
        // remark to null and leaves the parent's fields, such as name, in place.
        service.delDataByBusinessKeys(child, Collections.singletonList("1"));
        docs = EsTestData.docs();
        assertTrue(docs.get("1").containsKey("remark"));
        assertNull(docs.get("1").get("remark"));
        assertEquals("苹果", docs.get("1").get("name"));
        assertEquals("ripe", docs.get("2").get("remark"));
    }

    @Test
    public void childHandledByParentIsSyncedByTheParentOnly() {
        EsConfig parent = EsTestData.fresh();
        // With ishandlebyparent on config 2, the parent's sync also fills the child's remark, and
        // calling dataUpdate on the child directly is refused with a KDBizException.
        EsTestData.set("pbd_esconfig", 2, "ishandlebyparent", true);
        service.initIndex(parent);
        assertEquals(3, service.dataSync(parent).getTotal());
        Map<String, Map<String, Object>> docs = EsTestData.docs();
        assertEquals("fresh", docs.get("1").get("remark"));
        assertEquals("ripe", docs.get("2").get("remark"));
        assertEquals("葡萄", docs.get("3").get("name"));
        try {
            service.dataUpdate(new EsConfig(2L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("父配置触发"));
        }
    }
}
