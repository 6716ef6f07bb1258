/*
 * Describes one index field for toMapping: name, data type, optional analyzer and boost, and child
 * properties for NESTED. Name, tokenizer and withPinyin are fixed at construction, while data
 * type, boost, source field, key flag and default value are set afterwards through setters.
 */
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One property of an index mapping, with the entity field it is filled from.
 */
public class EsMappingProperty {

    private final String propertyName;
    private EsDataType dataType;
    private final EsTokenizerType tokenizerType;
    private final boolean withPinyin;
    /**
     * Goes into the mapping only when positive; null or zero leaves it out.
     */
    private BigDecimal boost;
    private String indexEntityNumber;
    private String mappingField;
    private boolean primaryKey;
    private String defaultValue;
    /**
     * Never null; getNests hands out this list itself, so adding to it there changes the property,
     * and toMapping reads it only when the type is NESTED.
     */
    private final List<EsMappingProperty> nests = new ArrayList<>();

    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.tokenizerType = tokenizerType;
        this.withPinyin = withPinyin;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    /**
     * toMapping uses whatever type is set at the moment it runs.
     */
    public void setDataType(EsDataType dataType) {
        this.dataType = dataType;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    public BigDecimal getBoost() {
        return boost;
    }

    public void setBoost(BigDecimal boost) {
        this.boost = boost;
    }

    public void setIndexEntityNumber(String indexEntityNumber) {
        this.indexEntityNumber = indexEntityNumber;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<EsMappingProperty> getNests() {
        return nests;
    }

    public void addNest(EsMappingProperty nest) {
        nests.add(nest);
    }
}
