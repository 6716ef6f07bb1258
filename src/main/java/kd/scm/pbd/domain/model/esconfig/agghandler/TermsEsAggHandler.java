/*
 * Builds a terms aggregation on the configured field with a configured bucket count and turns its
 * parsed buckets into maps. Each bucket becomes a map of key and document count, plus the resolved
 * output of each sub-aggregation, found through the handler EsConfig holds for that aggregation's
 * type. The response metadata, with agg_name and agg_id, leads the result, and the bucket list
 * goes under "buckets".
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class TermsEsAggHandler extends AbstractEsAggHandler {

    public TermsEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        super(esAggregationsDyn, esConfig);
    }

    @Override
    public AggregationBuilder doGenerate() {
        String field = getField(esAggregationsDyn);
        // The row's "size" caps how many term buckets Elasticsearch returns; the field is
        // path-qualified through getField.
        return ((TermsAggregationBuilder) AggregationBuilders.terms(esAggregationsDyn.getString("number"))
                .field(field))
                .size(esAggregationsDyn.getInt("size"));
    }

    @Override
    public Map<String, Object> resolveAggResult(Aggregation aggregation) {
        ParsedTerms parsedTerms = (ParsedTerms) aggregation;
        // Copying the metadata first puts agg_name and agg_id at the front of the ordered result.
        Map<String, Object> res = new LinkedHashMap<>(parsedTerms.getMetaData());
        List<? extends Terms.Bucket> buckets = parsedTerms.getBuckets();
        List<Map<String, Object>> bucketMapList = new ArrayList<>(buckets.size());
        // Buckets keep the order of the response, which by default puts the highest document count
        // first.
        for (Terms.Bucket bucket : buckets) {
            Map<String, Object> bucketInMap = new LinkedHashMap<>();
            bucketInMap.put(KEY_AS_STRING, bucket.getKeyAsString());
            bucketInMap.put(DOC_COUNT, bucket.getDocCount());
            Aggregations aggregations = bucket.getAggregations();
            for (Aggregation subAgg : aggregations) {
                // A sub-aggregation whose type has no registered handler is left out of the bucket
                // map.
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
