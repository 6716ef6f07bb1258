package kd.scm.common.es.storage;

/**
 * Asks for at most size values of fieldName that begin with text.
 */
public class EsSuggestParam {

    private String fieldName;
    private String text;
    /**
     * Caps both the hits fetched and the values returned. A value of 0 gives an empty list.
     */
    private int size = 10;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
