/*
 * Immutable pair of field and order; queryWithAggs adds sorts in list order, so the first
 * EsSortField is the primary sort.
 */
package kd.scm.common.es.storage;

import org.elasticsearch.search.sort.SortOrder;

/**
 * One sort of a search.
 */
public class EsSortField {

    private final String fieldName;
    private final SortOrder sortOrder;

    public EsSortField(String fieldName, SortOrder sortOrder) {
        this.fieldName = fieldName;
        this.sortOrder = sortOrder;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }
}
