package kd.scm.pbd.domain.service;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataLoader;
import kd.bos.standin.EntityStore;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.SearchHit;

/**
 * Fixture es/estest.json: goods 1-3 (config 1, index scm_pur_estest_goods), their extension rows 1-2 (child config 2),
 * triggers 401 (event), 402 (schedule, config 1), 403 (schedule, config 2).
 */
public final class EsTestData {

    public static final EsConfigService SERVICE = PbdDomainServiceFactory.serviceOf(EsConfigService.class, "pur");

    /** Fresh store with the fixture, and no test index on the server. */
    public static EsConfig fresh() {
        EntityStore.reset();
        DataLoader.load("es/estest.json");
        EsConfig config = new EsConfig(1L);
        // The store reset does not touch the server, so the index is deleted to start without
        // documents or an old mapping.
        SERVICE.delIndex(config);
        return config;
    }

    /** Document id to source, of every document in the test index. */
    public static Map<String, Map<String, Object>> docs() {
        EsConfig config = new EsConfig(1L);
        Map<String, Map<String, Object>> res = new TreeMap<>();
        // Reads at most 100 documents, enough for the fixture; the TreeMap orders ids so tests can
        // compare key lists as text.
        for (SearchHit hit : config.getEsStorage().queryWithAggs(config.getIndexName(), "_doc", null, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), 0, 100).getHits().getHits()) {
            res.put(hit.getId(), hit.getSourceAsMap());
        }
        return res;
    }

    /**
     * Saves one field change to a fixture row and returns the saved row.
     */
    public static DynamicObject set(String entity, long id, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
