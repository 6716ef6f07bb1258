package kd.scm.common.es.storage;

/**
 * Data type of a mapped property; the value is the stored text and, except for ARRAY and COMBO
 * (indexed as keyword), the index field type.
 */
public enum EsDataType {
    TEXT("text"),
    KEYWORD("keyword"),
    LONG("long"),
    INTEGER("integer"),
    DOUBLE("double"),
    DATE("date"),
    BOOLEAN("boolean"),
    /**
     * Written as an array of objects and mapped with the property's sub-properties.
     */
    NESTED("nested"),
    ARRAY("array"),
    COMBO("combo");

    private final String val;

    EsDataType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Exact, case-sensitive match. Null or unknown text gives null, so callers must check the
     * result.
     */
    public static EsDataType fromVal(String val) {
        for (EsDataType dataType : values()) {
            if (dataType.val.equals(val)) {
                return dataType;
            }
        }
        return null;
    }
}
