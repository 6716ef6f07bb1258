/*
 * Builds a sum aggregation on the configured, path-qualified field and resolves its response to a
 * one-entry map holding the summed value.
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;

public class SumEsAggHandler extends AbstractEsAggHandler {

    public SumEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        super(esAggregationsDyn, esConfig);
    }

    @Override
    AggregationBuilder doGenerate() {
        String field = getField(esAggregationsDyn);
        return AggregationBuilders.sum(esAggregationsDyn.getString("number")).field(field);
    }

    @Override
    public Map<String, Object> resolveAggResult(Aggregation aggregation) {
        // Unlike the bucket handlers, the result does not copy metadata, so agg_name and agg_id
        // are absent; only "value" is returned.
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("value", ((ParsedSum) aggregation).getValue());
        return res;
    }
}
