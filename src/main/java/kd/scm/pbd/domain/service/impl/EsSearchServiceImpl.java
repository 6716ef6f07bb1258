/*
 * Runs paged Elasticsearch searches and suggestions against the index and storage held by an
 * EsConfig, and turns the raw response into an EsResultVo. search sends the config's default
 * search fields and aggregation builders together with the caller's filters, sort and paging. It
 * then fills the result in a fixed order: total hits, hit sources, raw aggregation data keyed by
 * aggregation name, converted aggregations, last-hit sort values and finally the target object.
 * The config supplies the pluggable parts: aggregation handlers keyed by type, result converters
 * keyed by name and an optional target converter.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.domain.model.esconfig.EsAggHandler;
import kd.scm.pbd.domain.model.esconfig.EsAggResultConverter;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsTargetDynConverter;
import kd.scm.pbd.domain.service.EsSearchService;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;

public class EsSearchServiceImpl implements EsSearchService {

    private final Log log = LogFactory.getLog(EsSearchServiceImpl.class.getName());

    @Override
    public EsResultVo search(EsSearchParam searchParam, EsConfig esConfig) {

        log.info("执行搜索");

        List<AggregationBuilder> aggregationBuilders = esConfig.getAggregationBuilders();

        try {

            // The offset is pageNum times pageSize, so pageNum counts from zero: pageNum 2 with
            // pageSize 20 asks for hits 40 to 59.
            SearchResponse searchResponse = esConfig.getEsStorage().queryWithAggs(esConfig.getIndexName(), "_doc",
                    esConfig.getDefaultSearchFields(), searchParam.getEsFilterFields(), searchParam.getEsSortFields(),
                    aggregationBuilders, searchParam.getPageNum() * searchParam.getPageSize(), searchParam.getPageSize());

            SearchHit[] hits = searchResponse.getHits().getHits();
            EsResultVo esResultVo = new EsResultVo();

            esResultVo.setTotalHits(searchResponse.getHits().getTotalHits());
            esResultVo.setResultData(getResultData(hits));
            esResultVo.setAggsData(getAggsData(searchResponse, esConfig));
            // Reads the aggregation data back from the vo, so it must be set on the line above
            // first.
            esResultVo.setConvertedAggResult(this.convertAggs(esResultVo.getAggsData(), esConfig));
            esResultVo.setObjSortValues(this.getSortValuesResults(hits));

            // Runs last because the target converter receives the whole filled vo together with
            // the search parameters.
            esResultVo.setTargetDyn(convertTargetDyn(esResultVo, esConfig, searchParam));

            return esResultVo;

        } catch (Exception e) {
            // Any failure in the query, a handler or a converter is logged with its stack trace
            // and rethrown as KDBizException carrying only the message.
            log.error(ExceptionUtil.getStackTrace(e));
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public List<String> suggest(EsSuggestParam suggestParam, EsConfig esConfig) {
        // Unlike search, exceptions from the storage call are neither caught nor logged here.
        return esConfig.getEsStorage().suggest(esConfig.getIndexName(), "_doc", suggestParam);
    }

    /**
     * 转换到目标对象
     *
     * @param esResultVo
     * @param esConfig
     * @param searchParam
     * @return
     */
    private DynamicObject convertTargetDyn(EsResultVo esResultVo, EsConfig esConfig, EsSearchParam searchParam) {
        // When the config has no target converter the vo's target is set to null.
        EsTargetDynConverter esTargetDynConverter = esConfig.getEsTargetDynConverter();
        if (esTargetDynConverter != null) {
            return esTargetDynConverter.convert(esResultVo, searchParam);
        }
        return null;
    }

    /**
     * 转换聚合结果
     *
     * @param aggsData
     * @param esConfig
     * @return
     */
    private Map<String, Map<String, Object>> convertAggs(Map<String, Map<String, Object>> aggsData, EsConfig esConfig) {
        // Output keeps the converter map's iteration order and holds only names that have a
        // converter, so aggregation results without a converter are dropped; a converter whose
        // name has no result or an empty one is skipped rather than called.
        Map<String, Map<String, Object>> res = new LinkedHashMap<>();
        for (Map.Entry<String, EsAggResultConverter> entry : esConfig.getAggKeyResultConverterMap().entrySet()) {
            Object input = aggsData.get(entry.getKey());
            if (ObjectUtils.isEmpty(input)) {
                continue;
            }
            res.put(entry.getKey(), entry.getValue().convert(input));
        }
        return res;
    }

    private Map<String, Map<String, Object>> getAggsData(SearchResponse searchResponse, EsConfig esConfig) {

        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);

        Aggregations aggregations = searchResponse.getAggregations();

        if (aggregations == null) {
            return result;
        }

        for (Aggregation aggregation : aggregations) {
            // Handlers are looked up by aggregation type while results are keyed by aggregation
            // name, so two aggregations of one type share a handler but stay separate entries.
            EsAggHandler esAggHandler = esConfig.getTypeNameAggHanlderCacheMap().get(aggregation.getType());

            if (esAggHandler != null) {
                result.put(aggregation.getName(), esAggHandler.resolveAggResult(aggregation));
            } else {
                // An aggregation with no handler for its type is only logged and is left out of
                // the result, so later conversion never sees it.
                log.warn(
                        "聚合类型处理器不匹配，获取聚合的类型为" + aggregation.getType() + "，配置的类型为" + esConfig.getTypeNameAggHanlderCacheMap());
            }
        }
        return result;
    }

    private List<Map<String, Object>> getResultData(SearchHit[] hits) {
        List<Map<String, Object>> result = new ArrayList<>(16);

        // A null hit array yields an empty list rather than null.
        if (hits == null) return result;

        for (SearchHit hit : hits) {
            result.add(hit.getSourceAsMap());
        }
        return result;
    }

    private Object[] getSortValuesResults(SearchHit[] hits) {
        Object[] objSortValuesResult = null;
        if (hits != null && hits.length > 0) {
            // Only the last hit's sort values are kept, marking where this page ends; with no hits
            // the result is null.
            objSortValuesResult = hits[hits.length - 1].getSortValues();
        }
        return objSortValuesResult;
    }
}
