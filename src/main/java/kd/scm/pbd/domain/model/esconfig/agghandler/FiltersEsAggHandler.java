/*
 * Builds a filters aggregation from a JSON list of filter conditions and turns its parsed response
 * into plain maps. doGenerate merges every condition into one query through BaseEsStorage, so the
 * aggregation gets one anonymous filter. resolveAggResult copies the response metadata, lists each
 * bucket's key and document count, and hands any sub-aggregation in a bucket to the handler
 * registered for that aggregation's type. Results are nested maps keyed by sub-aggregation name.
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.BaseEsStorage;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.Filters;
import org.elasticsearch.search.aggregations.bucket.filter.ParsedFilters;

public class FiltersEsAggHandler extends AbstractEsAggHandler {

    public FiltersEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        super(esAggregationsDyn, esConfig);
    }

    @Override
    public AggregationBuilder doGenerate() {
        String filters = esAggregationsDyn.getString("filters");
        // The "filters" field must hold a JSON array; each element is written back to text and
        // bound to EsFilterField.
        JSONArray ja = JSON.parseArray(filters);
        List<EsFilterField> esFilterFields = new ArrayList<>(ja.size());
        for (Object o : ja) {
            EsFilterField esFilterField = JSON.parseObject(o.toString(), EsFilterField.class);
            esFilterFields.add(esFilterField);
        }
        // All conditions become one QueryBuilder, so the filters aggregation below has a single
        // filter and yields a single bucket.
        QueryBuilder queryBuilder = new BaseEsStorage().buidQueryBuilder(esFilterFields);

        return AggregationBuilders.filters(esAggregationsDyn.getString("number"), queryBuilder);
    }

    @Override
    public Map<String, Object> resolveAggResult(Aggregation aggregation) {
        ParsedFilters parsedFilters = (ParsedFilters) aggregation;
        // Starts from the response metadata, which holds agg_name and agg_id set at build time;
        // LinkedHashMap keeps them ahead of the buckets entry.
        Map<String, Object> res = new LinkedHashMap<>(parsedFilters.getMetaData());
        List<? extends Filters.Bucket> buckets = parsedFilters.getBuckets();
        List<Map<String, Object>> bucketMapList = new ArrayList<>(buckets.size());
        for (Filters.Bucket bucket : buckets) {
            Map<String, Object> bucketInMap = new LinkedHashMap<>();
            bucketInMap.put(KEY_AS_STRING, bucket.getKeyAsString());
            bucketInMap.put(DOC_COUNT, bucket.getDocCount());
            Aggregations aggregations = bucket.getAggregations();
            for (Aggregation subAgg : aggregations) {
                // Handlers are looked up by aggregation type, not by row id, so any handler of
                // that type resolves the sub-aggregation; a type with no handler is left out of
                // the bucket map.
                EsAggHandler subEsAggHandler = esConfig.getTypeNameAggHanlderCacheMap().get(subAgg.getType());
                if (subEsAggHandler != null) {
                    Map<String, Object> subRes = subEsAggHandler.resolveAggResult(subAgg);
                    bucketInMap.put(subAgg.getName(), subRes);
                }
            }
            bucketMapList.add(bucketInMap);
        }
        res.put(BUCKETS, bucketMapList);
        return res;
    }
}
