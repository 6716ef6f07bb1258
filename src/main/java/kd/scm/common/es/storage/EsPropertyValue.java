package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of one property of a document. A NESTED value keeps its elements in nests, each a
 * List of EsPropertyValue.
 */
public class EsPropertyValue {

    private final String propertyName;
    /**
     * Null when built with the two-argument constructor. Such a value is always written as is,
     * never as nested.
     */
    private final EsDataType dataType;
    private final Object value;
    /**
     * Read only when dataType is NESTED, and then value is ignored. Each element must be a List of
     * EsPropertyValue.
     */
    public final List<Object> nests = new ArrayList<>();

    public EsPropertyValue(String propertyName, Object value) {
        this(propertyName, null, value);
    }

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
