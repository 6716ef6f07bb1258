/*
 * Mutable holder for one condition that buidQueryBuilder turns into a must clause; with the
 * no-argument constructor each field stays null until set, and a null compareType fails when the
 * query is built.
 */
package kd.scm.common.es.storage;

/**
 * One search condition: compareType is =, in, like, &gt;, &gt;=, &lt; or &lt;=.
 */
public class EsFilterField {

    private String fieldName;
    private String compareType;
    /**
     * A single value, or a Collection or Object array for in.
     */
    private Object value;

    public EsFilterField() {
    }

    public EsFilterField(String fieldName, String compareType, Object value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
