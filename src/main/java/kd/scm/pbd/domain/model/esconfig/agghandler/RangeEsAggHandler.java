/*
 * Builds a numeric range aggregation on the configured field from a JSON list of ranges and turns
 * the parsed buckets into maps. Each range entry may carry a key; without one, Elasticsearch makes
 * up the bucket key itself. Resolving lists each bucket's key, document count and bounds, and
 * resolves sub-aggregations through the handler registered in EsConfig for their type. The
 * response metadata leads the result map.
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.range.ParsedRange;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;

public class RangeEsAggHandler extends AbstractEsAggHandler {

    /**
     * FROM and TO are read as keys of each "params" entry and are also written as keys of each
     * resolved bucket.
     */
    private static final String FROM = "from";

    private static final String TO = "to";

    public RangeEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        super(esAggregationsDyn, esConfig);
    }

    @Override
    AggregationBuilder doGenerate() {
        // Field name comes from getField, so it is path-qualified when the row has a path.
        String field = getField(esAggregationsDyn);
        RangeAggregationBuilder rangeAggregationBuilder = AggregationBuilders
                .range(esAggregationsDyn.getString("number"))
                .field(field);

        String params = esAggregationsDyn.getString("params");
        // With blank "params" no range is added and the builder is returned with no ranges.
        if (StringUtils.isNotBlank(params)) {
            JSONArray ja = JSON.parseArray(params);
            for (int i = 0; i < ja.size(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // An entry such as {"key":"low","from":0,"to":100} adds a range named "low";
                // Elasticsearch counts values from 0 up to but not including 100.
                String key = jo.getString("key");
                Double from = jo.getDouble(FROM);
                Double to = jo.getDouble(TO);
                // A blank key selects the unnamed overload, leaving the bucket key to
                // Elasticsearch.
                if (StringUtils.isNotBlank(key)) {
                    rangeAggregationBuilder.addRange(key, from.doubleValue(), to.doubleValue());
                } else {
                    rangeAggregationBuilder.addRange(from.doubleValue(), to.doubleValue());
                }
            }
        }
        return rangeAggregationBuilder;
    }

    @Override
    public Map<String, Object> resolveAggResult(Aggregation aggregation) {
        ParsedRange parsedRange = (ParsedRange) aggregation;
        Map<String, Object> res = new LinkedHashMap<>(parsedRange.getMetaData());
        List<? extends Range.Bucket> buckets = parsedRange.getBuckets();
        List<Map<String, Object>> bucketMapList = new ArrayList<>(buckets.size());
        for (Range.Bucket bucket : buckets) {
            Map<String, Object> bucketInMap = new LinkedHashMap<>();
            bucketInMap.put(KEY_AS_STRING, bucket.getKeyAsString());
            bucketInMap.put(DOC_COUNT, bucket.getDocCount());
            // Bounds are stored as the bucket reports them, beside the key, so callers need not
            // parse the key text.
            bucketInMap.put(FROM, bucket.getFrom());
            bucketInMap.put(TO, bucket.getTo());
            Aggregations aggregations = bucket.getAggregations();
            for (Aggregation subAgg : aggregations) {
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
