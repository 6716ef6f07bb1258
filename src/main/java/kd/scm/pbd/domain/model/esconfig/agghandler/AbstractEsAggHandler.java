/*
 * Builds Elasticsearch aggregation builders from configuration rows and gives the shared build
 * steps to every concrete handler. generateBuilder runs the subclass's doGenerate, then attaches
 * sub-aggregations and then stamps this row's name and id into the builder metadata.
 * Sub-aggregations are found by their row id in the EsConfig cache and built through their own
 * generateBuilder, so a whole tree is built depth first. Subclasses read the stamped metadata back
 * when they resolve results.
 */
package kd.scm.pbd.domain.model.esconfig.agghandler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

import org.elasticsearch.search.aggregations.AggregationBuilder;

abstract class AbstractEsAggHandler implements EsAggHandler {

    /**
     * Joins a nested path and a field number, for example path "entry" and number "qty" give
     * "entry.qty".
     */
    private static final String SPLIT = ".";

    public static final String KEY_AS_STRING = "key";

    public static final String DOC_COUNT = "doc_count";

    public static final String BUCKETS = "buckets";

    /**
     * Metadata keys written by handleAfterGenerate; resolvers that copy the parsed metadata carry
     * them into their output, so callers can tell which configuration row produced a result.
     */
    public static final String AGG_ID = "agg_id";

    public static final String AGG_NAME = "agg_name";

    /**
     * Configuration row for this aggregation; fields "number", "field", "path" and "subaggs" are
     * read here, and subclasses read more.
     */
    protected final DynamicObject esAggregationsDyn;
    protected EsConfig esConfig;

    public AbstractEsAggHandler(DynamicObject esAggregationsDyn, EsConfig esConfig) {
        this.esAggregationsDyn = esAggregationsDyn;
        this.esConfig = esConfig;
    }

    @Override
    public AggregationBuilder generateBuilder() {

        // The concrete builder must exist before sub-aggregations and metadata can be added to it.
        AggregationBuilder res = doGenerate();

        //处理子聚合
        handleSubAggs(res);

        //处理生成aggBuilder之后的事项
        handleAfterGenerate(res);

        return res;
    }

    /**
     * 记录聚合项信息，便于解析时使用
     * @param aggregationBuilder
     */
    protected void handleAfterGenerate(AggregationBuilder aggregationBuilder) {
        // Copies any existing metadata into a new map before adding entries, so entries already
        // set are kept.
        Map<String, Object> metaData = new HashMap<>(aggregationBuilder.getMetaData());
        metaData.put(AGG_NAME, esAggregationsDyn.getString("name"));
        metaData.put(AGG_ID, esAggregationsDyn.getString("id"));
        aggregationBuilder.setMetaData(metaData);
    }

    abstract AggregationBuilder doGenerate();

    /**
     * Returns an empty string when no field is referenced, otherwise the field number, prefixed by
     * the path when the path is not empty.
     */
    protected String getField(DynamicObject esAggregationsDyn) {
        DynamicObject fieldDyn = esAggregationsDyn.getDynamicObject("field");
        if (fieldDyn != null) {
            String path = esAggregationsDyn.getString("path");
            if (!StringUtils.isEmpty(path)) {
                return path + SPLIT + fieldDyn.getString("number");
            } else {
                return fieldDyn.getString("number");
            }
        }
        return "";
    }

    protected void handleSubAggs(AggregationBuilder aggregationBuilder) {
        DynamicObjectCollection subAggRefDyns = esAggregationsDyn.getDynamicObjectCollection("subaggs");
        for (DynamicObject subAggRefDyn : subAggRefDyns) {
            DynamicObject subAggDyn = subAggRefDyn.getDynamicObject("fbasedataid");
            // Sub-aggregations whose referenced row has no cached handler are skipped and add
            // nothing to the builder.
            EsAggHandler esAggHandler = esConfig.getAggDynIdHandlerCacheMap().get(subAggDyn.getLong("id"));
            if (esAggHandler != null) {
                aggregationBuilder.subAggregation(esAggHandler.generateBuilder());
            }
        }
    }
}
