/*
 * Maps the EsStorage calls onto Elasticsearch's high-level REST client: index creation, mapping,
 * settings, bulk writes, update-by-query, search with aggregations and prefix suggestions. Every
 * request goes through the one client held by the instance with default request options, and an
 * IOException is rethrown as a KDException carrying BizEsErrorCode.esException and the original
 * message. Document writes go through bulk, and property values reach the server through toSource
 * and toEsValue, which turn EsPropertyValue arrays, NESTED ones included, into plain maps and
 * lists. Filters for updateByQuery and queryWithAggs come from buidQueryBuilder as one bool query
 * whose conditions must all match.
 */
package kd.scm.common.es.storage;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * EsStorage on the high-level REST client. Writes refresh the index, so their result is searchable
 * at once.
 */
public class BaseEsStorage implements EsStorage {

    /**
     * The single client behind all requests; only the one-argument constructor sets it, and
     * EsStorageFactory keeps one instance per region, so all callers of a region share it.
     */
    private RestHighLevelClient client;

    public BaseEsStorage() {
    }

    public BaseEsStorage(RestHighLevelClient client) {
        this.client = client;
    }

    /**
     * The existence check comes first, so a second call leaves the existing index and its settings
     * as they are.
     */
    @Override
    public void createIndex(String region, String indexName, Map<String, Object> settings) {
        try {
            if (!client.indices().exists(new GetIndexRequest().indices(indexName), RequestOptions.DEFAULT)) {
                client.indices().create(new CreateIndexRequest(indexName).settings(settings), RequestOptions.DEFAULT);
            }
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * The mapping body is the map from toMapping, wrapped under a "properties" key for the given
     * document type.
     */
    @Override
    public void addMappingIndex(String indexName, String type, EsMappingProperty[] properties) {
        Map<String, Object> source = new HashMap<>();
        source.put("properties", toMapping(properties));
        try {
            client.indices().putMapping(new PutMappingRequest(indexName).type(type).source(source), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * Builds one entry per property in array order, keyed by property name, so a repeated name
     * keeps only its last definition. Example: a TEXT property "name" with NGRAM and boost 2 gives
     * {"name": {"type": "text", "analyzer": "ngram_analyzer", "boost": 2.0}}.
     */
    private Map<String, Object> toMapping(EsMappingProperty[] properties) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (EsMappingProperty property : properties) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("type", property.getDataType().getVal());
            // Nested properties recurse on their children; a NESTED property with no children is
            // sent with an empty properties object.
            if (property.getDataType() == EsDataType.NESTED) {
                field.put("properties", toMapping(property.getNests().toArray(new EsMappingProperty[0])));
            }
            // The analyzer is set only for TEXT; a tokenizer on any other type is ignored, and a
            // null tokenizer leaves it out.
            if (property.getDataType() == EsDataType.TEXT && property.getTokenizerType() != null) {
                field.put("analyzer", property.getTokenizerType().getAnalyzer());
            }
            // A null, zero or negative boost is left out rather than sent.
            if (property.getBoost() != null && property.getBoost().signum() > 0) {
                field.put("boost", property.getBoost().doubleValue());
            }
            res.put(property.getPropertyName(), field);
        }
        return res;
    }

    /**
     * Index name to the mapping of its document type.
     */
    @Override
    public Map<String, Object> getIndexMapping(String[] indexNames) {
        // Only the named indexes are read back; an index missing from the response is skipped, not
        // mapped to null.
        Map<String, Object> res = new HashMap<>();
        try {
            ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings = client.indices()
                    .getMapping(new GetMappingsRequest().indices(indexNames), RequestOptions.DEFAULT).mappings();
            for (String indexName : indexNames) {
                ImmutableOpenMap<String, MappingMetaData> typeMappings = mappings.get(indexName);
                if (typeMappings != null) {
                    // Each type's mapping replaces the previous one under the same index name, so
                    // when an index holds several types only the last one iterated stays.
                    for (MappingMetaData mappingMetaData : typeMappings.values().toArray(MappingMetaData.class)) {
                        res.put(indexName, mappingMetaData.sourceAsMap());
                    }
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
        return res;
    }

    @Override
    public void deleteIndex(String indexName) {
        try {
            if (client.indices().exists(new GetIndexRequest().indices(indexName), RequestOptions.DEFAULT)) {
                client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
            }
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * Index name to its settings as nested maps ({"index": {"number_of_shards": "1", ...}}).
     */
    @Override
    public Map<String, Object> getIndexSettings(String[] indexNames) {
        Map<String, Object> res = new HashMap<>();
        try {
            ImmutableOpenMap<String, Settings> indexToSettings = client.indices()
                    .getSettings(new GetSettingsRequest().indices(indexNames), RequestOptions.DEFAULT).getIndexToSettings();
            for (String indexName : indexNames) {
                Settings settings = indexToSettings.get(indexName);
                if (settings != null) {
                    // Settings.toXContent writes bare fields, so the builder opens and closes the
                    // enclosing object itself; the JSON text is then parsed by fastjson into a
                    // JSONObject, which is a Map.
                    XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                    settings.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    res.put(indexName, JSON.parseObject(Strings.toString(builder.endObject())));
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
        return res;
    }

    /**
     * There is no existence check here. An error status from the server comes out as the client's
     * own runtime exception, not a KDException, since only IOException is wrapped.
     */
    @Override
    public void updateIndexSetting(String region, String indexName, Map<String, Object> settings) {
        try {
            client.indices().putSettings(new UpdateSettingsRequest(indexName).settings(settings), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * docAsUpsert makes each update create the document when the id is absent and otherwise merge
     * the given fields into it, leaving fields not listed unchanged.
     */
    @Override
    public void batchSave(String indexName, String type, EsBatchValue[] values) {
        BulkRequest bulkRequest = new BulkRequest();
        for (EsBatchValue value : values) {
            bulkRequest.add(new UpdateRequest(indexName, type, value.getId()).doc(toSource(value.getValues())).docAsUpsert(true));
        }
        bulk(bulkRequest);
    }

    /**
     * Without docAsUpsert an id with no document fails that item, and bulk then throws for the
     * batch while the other items stay applied.
     */
    @Override
    public void batchUpdate(String indexName, String type, EsBatchValue[] values) {
        BulkRequest bulkRequest = new BulkRequest();
        for (EsBatchValue value : values) {
            bulkRequest.add(new UpdateRequest(indexName, type, value.getId()).doc(toSource(value.getValues())));
        }
        bulk(bulkRequest);
    }

    /**
     * An empty id list sends nothing, through the check in bulk.
     */
    @Override
    public void bulkDelete(String indexName, String type, List<String> ids) {
        BulkRequest bulkRequest = new BulkRequest();
        for (String id : ids) {
            bulkRequest.add(new DeleteRequest(indexName, type, id));
        }
        bulk(bulkRequest);
    }

    /**
     * Shared by batchSave, batchUpdate and bulkDelete, so all three get the same refresh policy
     * and failure rule.
     */
    private void bulk(BulkRequest bulkRequest) {
        // an empty bulk is refused by the server
        if (bulkRequest.numberOfActions() == 0) {
            return;
        }
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse response;
        try {
            response = client.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
        // A bulk call returns normally even when single items fail, so item failures are checked
        // here and joined into one message; items that succeeded stay written.
        if (response.hasFailures()) {
            throw new KDException(BizEsErrorCode.esException, response.buildFailureMessage());
        }
    }

    /**
     * Property names become map keys, so a repeated name in one array keeps its last value.
     */
    private Map<String, Object> toSource(EsPropertyValue[] values) {
        Map<String, Object> source = new HashMap<>();
        for (EsPropertyValue value : values) {
            source.put(value.getPropertyName(), toEsValue(value));
        }
        return source;
    }

    /**
     * A NESTED value is written as an array of objects, one per element.
     */
    @SuppressWarnings("unchecked")
    private Object toEsValue(EsPropertyValue value) {
        // A null data type, which the two-argument EsPropertyValue constructor sets, counts as
        // non-nested, and the value is sent unchanged.
        if (value.getDataType() != EsDataType.NESTED) {
            return value.getValue();
        }
        // Each element of nests must be a List of EsPropertyValue, or the cast throws
        // ClassCastException. Example: two elements [qty=1] and [qty=2] become [{"qty": 1},
        // {"qty": 2}], and deeper NESTED values recurse through toSource.
        List<Map<String, Object>> nests = new ArrayList<>(value.nests.size());
        for (Object nest : value.nests) {
            nests.add(toSource(((List<EsPropertyValue>) nest).toArray(new EsPropertyValue[0])));
        }
        return nests;
    }

    /**
     * Builds one painless statement per value that assigns the field from the script parameter of
     * the same name, e.g. ctx._source['status'] = params['status'];, and puts the value itself in
     * params.
     */
    @Override
    public void updateByQuery(String indexName, String type, List<EsFilterField> filters, EsPropertyValue[] values) {
        StringBuilder code = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        for (EsPropertyValue value : values) {
            code.append("ctx._source['").append(value.getPropertyName()).append("'] = params['").append(value.getPropertyName()).append("'];");
            params.put(value.getPropertyName(), toEsValue(value));
        }
        UpdateByQueryRequest request = new UpdateByQueryRequest(indexName);
        request.setDocTypes(type);
        // An empty filter list gives a bool query with no clauses, so every document of the index
        // and type is rewritten.
        request.setQuery(buidQueryBuilder(filters));
        request.setScript(new Script(ScriptType.INLINE, "painless", code.toString(), params));
        request.setRefresh(true);
        try {
            client.updateByQuery(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * from is the number of hits to skip: from 20 with size 10 returns hits 21 to 30.
     */
    @Override
    public SearchResponse queryWithAggs(String indexName, String type, String[] fields, List<EsFilterField> filters,
                                        List<EsSortField> sorts, List<AggregationBuilder> aggregations, int from, int size) {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(buidQueryBuilder(filters))
                .fetchSource(fields, null)
                .from(from)
                .size(size);
        // Sorts are added in list order, so the first decides and later ones only break ties.
        for (EsSortField sort : sorts) {
            sourceBuilder.sort(sort.getFieldName(), sort.getSortOrder());
        }
        for (AggregationBuilder aggregation : aggregations) {
            sourceBuilder.aggregation(aggregation);
        }
        try {
            return client.search(new SearchRequest(indexName).types(type).source(sourceBuilder), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * At most size distinct values of the asked field (or of its array elements) that begin with
     * the typed text. The server's prefix query keeps the letter case of a keyword field, so "GANG"
     * finds nothing against "gangban".
     */
    @Override
    public List<String> suggest(String indexName, String type, EsSuggestParam param) {
        // At most size hits are fetched, with only the asked field in their source, so fewer than
        // size suggestions come back when hits share values.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(QueryBuilders.matchPhrasePrefixQuery(param.getFieldName(), param.getText()))
                .fetchSource(param.getFieldName(), null)
                .size(param.getSize());
        SearchResponse response;
        try {
            response = client.search(new SearchRequest(indexName).types(type).source(sourceBuilder), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, e.getMessage());
        }
        // Hits are checked again by a case-insensitive prefix test, so a hit whose value does not
        // itself begin with the text is dropped, e.g. "big gang" for the text "gang".
        String prefix = param.getText().toLowerCase();
        Set<String> res = new LinkedHashSet<>();
        for (SearchHit hit : response.getHits().getHits()) {
            Object value = hit.getSourceAsMap().get(param.getFieldName());
            // An array field yields each element as a candidate, a single value becomes a
            // one-element list, and a missing field gives a null candidate that is skipped.
            Collection<?> candidates = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
            for (Object candidate : candidates) {
                // The size check caps the set at size entries; the LinkedHashSet drops repeats and
                // keeps first-seen order, which follows the order of the returned hits.
                if (candidate != null && candidate.toString().toLowerCase().startsWith(prefix) && res.size() < param.getSize()) {
                    res.add(candidate.toString());
                }
            }
        }
        return new ArrayList<>(res);
    }

    /**
     * All conditions must hold: = term, in terms, like match, &gt; &gt;= &lt; &lt;= range. No
     * condition matches every document.
     */
    public QueryBuilder buidQueryBuilder(List<EsFilterField> filterFields) {
        // Each condition becomes a must clause, with its value passed to the query unchanged.
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        for (EsFilterField filterField : filterFields) {
            String fieldName = filterField.getFieldName();
            Object value = filterField.getValue();
            switch (filterField.getCompareType()) {
                case "=":
                    boolQuery.must(QueryBuilders.termQuery(fieldName, value));
                    break;
                // Example: List.of(1, 2) and new Object[]{1, 2} both give terms [1, 2], and a
                // plain 5 gives terms [5]. A primitive array such as int[] is not an Object[] and
                // falls to the single-value branch.
                case "in":
                    if (value instanceof Collection) {
                        boolQuery.must(QueryBuilders.termsQuery(fieldName, (Collection<?>) value));
                    } else if (value instanceof Object[]) {
                        boolQuery.must(QueryBuilders.termsQuery(fieldName, (Object[]) value));
                    } else {
                        boolQuery.must(QueryBuilders.termsQuery(fieldName, value));
                    }
                    break;
                // like is an analyzed match query: it finds documents sharing analyzed terms with
                // the value, and % or _ have no pattern meaning.
                case "like":
                    boolQuery.must(QueryBuilders.matchQuery(fieldName, value));
                    break;
                // Bounds are exclusive for > and <, inclusive for >= and <=; e.g. >= 10 and < 20
                // on one integer field give two must clauses that together keep 10 to 19.
                case ">":
                    boolQuery.must(QueryBuilders.rangeQuery(fieldName).gt(value));
                    break;
                case ">=":
                    boolQuery.must(QueryBuilders.rangeQuery(fieldName).gte(value));
                    break;
                case "<":
                    boolQuery.must(QueryBuilders.rangeQuery(fieldName).lt(value));
                    break;
                case "<=":
                    boolQuery.must(QueryBuilders.rangeQuery(fieldName).lte(value));
                    break;
                // An unknown compare type throws here; a null one throws NullPointerException from
                // the switch on a String.
                default:
                    throw new KDException(BizEsErrorCode.esException, "compareType " + filterField.getCompareType());
            }
        }
        return boolQuery;
    }
}
