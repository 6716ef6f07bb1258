/*
 * Tests search, filters and suggestions of EsSearchService of the pur application. All tests run
 * against one index that the @BeforeClass method builds and syncs once for the whole class. The
 * tests only read from it, so they can share it. The search test checks paging, sorting,
 * aggregations, their converted form and the target DynamicObject filled from the hits.
 */
package kd.scm.pbd.domain.service;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;

public class EsSearchServiceTest {

    private static final EsSearchService search = PbdDomainServiceFactory.serviceOf(EsSearchService.class, "pur");

    @BeforeClass
    public static void index() {
        EsConfig config = EsTestData.fresh();
        EsTestData.SERVICE.initIndex(config);
        EsTestData.SERVICE.dataSync(config);
    }

    @Test
    public void searchPagesAggregatesAndFillsTheTarget() {
        EsSearchParam param = new EsSearchParam();
        param.setEsFilterFields(Collections.singletonList(new EsFilterField("status", "=", "C"))); // goods 1 and 3
        param.setEsSortFields(Collections.singletonList(new EsSortField("amount", SortOrder.DESC)));
        // Page size 1 with amount descending puts goods 3 (amount 500) on page 0 and goods 1 on
        // the next page, while total hits still counts both.
        param.setPageSize(1);
        // aggregation entry 1015 names no aggregation, and output row 3010 reads a path that no hit has: both are passed over
        EsResultVo result = search.search(param, new EsConfig(1L));
        assertEquals(2, result.getTotalHits());
        assertEquals("葡萄", result.getResultData().get(0).get("name"));
        assertEquals(500.0, result.getObjSortValues()[0]);

        Map<String, Map<String, Object>> aggs = result.getAggsData();
        assertEquals("{\"agg_id\":\"201\",\"agg_name\":\"status\",\"buckets\":[{\"key\":\"C\",\"doc_count\":2}]}", json(aggs.get("by_status")));
        // Range buckets carry their from and to bounds, and goods 1 and goods 3 fall into
        // different ranges.
        assertEquals("[{\"key\":\"low\",\"doc_count\":1,\"from\":0.0,\"to\":100.0},{\"key\":\"high\",\"doc_count\":1,\"from\":100.0,\"to\":10000.0}]",
                json(aggs.get("by_amount").get("buckets")));
        assertEquals("[{\"key\":\"0\",\"doc_count\":2}]", json(aggs.get("audited").get("buckets")));
        // goods 3 has no entry rows: one nested object without qty
        assertEquals(3L, aggs.get("lines").get("doc_count"));
        // qty_sum 5.0 comes from the nested rows qty 2 and qty 3 of goods 1; the qty-less object
        // of goods 3 adds to doc_count 3 but nothing to the sum.
        assertEquals(Collections.singletonMap("value", 5.0), aggs.get("lines").get("qty_sum"));
        // The converted result lists buckets as items, with the key under the field name status
        // and doc_count as count.
        assertEquals("{\"items\":[{\"count\":2,\"status\":\"C\"}]}", json(result.getConvertedAggResult().get("by_status")));

        DynamicObject target = result.getTargetDyn();
        // total is the hit count as a Long, and items hold the single hit of page 0.
        assertEquals(2L, target.get("total"));
        assertEquals("葡萄", target.getDynamicObjectCollection("items").get(0).get("name"));
        assertEquals(500, target.getDynamicObjectCollection("items").get(0).get("amount"));

        // Page numbers start at 0, so page 1 holds the second hit, goods 1.
        param.setPageNum(1);
        assertEquals("苹果", search.search(param, new EsConfig(1L)).getResultData().get(0).get("name"));
    }

    /**
     * MapSortField orders map keys, so the expected strings do not depend on map iteration order.
     */
    private static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField);
    }

    @Test
    public void filtersOfEachCompareType() {
        // like matches part of the name. The range filters are combined, so passing both >= 150
        // and <= 150 leaves only goods 2, whose amount is 150.
        assertEquals(Collections.singletonList("苹果"), names(new EsFilterField("name", "like", "苹果")));
        assertEquals(Collections.singletonList("香蕉"), names(new EsFilterField("businesskey", "in", Arrays.asList(1, 2, 3)),
                new EsFilterField("amount", ">", 50), new EsFilterField("amount", ">=", 150),
                new EsFilterField("amount", "<", 500), new EsFilterField("amount", "<=", 150)));
    }

    /**
     * Searches with the given filters and default paging, and returns the hit names in result
     * order.
     */
    private static List<Object> names(EsFilterField... filters) {
        EsSearchParam param = new EsSearchParam();
        param.setEsFilterFields(Arrays.asList(filters));
        Object[] names = search.search(param, new EsConfig(1L)).getResultData().stream().map(hit -> hit.get("name")).toArray();
        return Arrays.asList(names);
    }

    @Test
    public void suggestGivesValuesBeginningWithTheText() {
        EsSuggestParam param = new EsSuggestParam();
        param.setFieldName("name_py");
        param.setText("pi"); // 苹果: pingguo, pg; 葡萄: putao, pt
        // Only values that begin with pi match, so pingguo passes but pg, putao and pt do not.
        assertEquals(Collections.singletonList("pingguo"), search.suggest(param, new EsConfig(1L)));
        param.setText("p"); // four values on two goods, capped at size
        param.setSize(2);
        assertEquals(2, search.suggest(param, new EsConfig(1L)).size());
    }
}
