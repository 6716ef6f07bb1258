package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Index and document operations on the search server of one region.
 */
public interface EsStorage {

    /**
     * Creates the index with the given settings when it does not exist yet.
     */
    void createIndex(String region, String indexName, Map<String, Object> settings);

    /**
     * Adds properties to the type's mapping.
     */
    void addMappingIndex(String indexName, String type, EsMappingProperty[] properties);

    /**
     * Indexes missing from the server's answer are left out of the map.
     */
    Map<String, Object> getIndexMapping(String[] indexNames);

    /**
     * An absent index is left as it is.
     */
    void deleteIndex(String indexName);

    Map<String, Object> getIndexSettings(String[] indexNames);

    void updateIndexSetting(String region, String indexName, Map<String, Object> settings);

    /**
     * Writes each value under its id, creating the document or merging into the one that exists.
     */
    void batchSave(String indexName, String type, EsBatchValue[] values);

    /**
     * Updates existing documents; throws KDException when any of them fails.
     */
    void batchUpdate(String indexName, String type, EsBatchValue[] values);

    /**
     * An empty ids list sends nothing to the server.
     */
    void bulkDelete(String indexName, String type, List<String> ids);

    /**
     * Sets the given properties on every matching document. An empty filters list matches all
     * documents.
     */
    void updateByQuery(String indexName, String type, List<EsFilterField> filters, EsPropertyValue[] values);

    /**
     * from is a zero-based hit offset. Null fields returns whole sources.
     */
    SearchResponse queryWithAggs(String indexName, String type, String[] fields, List<EsFilterField> filters,
                                 List<EsSortField> sorts, List<AggregationBuilder> aggregations, int from, int size);

    /**
     * Distinct values, matched case-insensitively, in hit order.
     */
    List<String> suggest(String indexName, String type, EsSuggestParam param);
}
