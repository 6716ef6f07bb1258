/*
 * Builds a nested aggregation over the configured nested path and flattens its parsed result into
 * a map. A nested aggregation has one implicit bucket, so the result holds metadata, the nested
 * document count and each sub-aggregation's resolved map under its name. Sub-aggregation handlers
 * are found in EsConfig by aggregation type.
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.nested.ParsedNested;

public class NestedEsAggHandler extends AbstractEsAggHandler {

    private static final Log log = LogFactory.getLog(NestedEsAggHandler.class.getName());

    public NestedEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        super(esAggregationsDyn, esConfig);
    }

    @Override
    public AggregationBuilder doGenerate() {

        // Only the row's "path" is used; a nested aggregation has no field of its own, and fields
        // below it come from its sub-aggregations.
        return AggregationBuilders.nested(esAggregationsDyn.getString("number"), esAggregationsDyn.getString("path"));
    }

    @Override
    public Map<String, Object> resolveAggResult(Aggregation aggregation) {
        ParsedNested parsedNested = (ParsedNested) aggregation;
        Map<String, Object> res = new LinkedHashMap<>(parsedNested.getMetaData());
        Aggregations subAggregations = parsedNested.getAggregations();
        // Counts the nested documents matched, not the parent documents.
        res.put(DOC_COUNT, parsedNested.getDocCount());
        // Sub-aggregations are stored straight in the result, with no buckets list, since a nested
        // aggregation has only one bucket; types without a handler are skipped.
        for (Aggregation subAgg : subAggregations) {
            EsAggHandler esAggHandler = esConfig.getTypeNameAggHanlderCacheMap().get(subAgg.getType());
            if (esAggHandler != null) {
                Map<String, Object> aggRes = esAggHandler.resolveAggResult(subAgg);
                res.put(subAgg.getName(), aggRes);
            }
        }
        return res;
    }
}
