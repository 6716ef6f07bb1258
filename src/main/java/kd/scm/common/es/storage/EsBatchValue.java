package kd.scm.common.es.storage;

/**
 * The property values of one document and its id.
 */
public class EsBatchValue {

    /**
     * The document id. The values are only the fields to write, not the whole document.
     */
    private final String id;
    private final EsPropertyValue[] values;

    public EsBatchValue(String id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
