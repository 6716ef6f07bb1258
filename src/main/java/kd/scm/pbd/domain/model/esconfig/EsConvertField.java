/*
 * Describes one field of an ES conversion. It holds the field's key and whether it has several
 * values, a fixed value or an evaluation path for its value, its component type and its mapping
 * field. An entry field also holds child fields of the same kind, which forms a tree. Each of
 * these is a plain property; toString serialises the object, children included, to JSON with
 * fastjson.
 */
package kd.scm.pbd.domain.model.esconfig;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 描述：ES转换字段
 */
public class EsConvertField {
    /**
     * 字段Key（字段映射key）
     */
    private String fieldKey;
    /**
     * 是否是集合
     */
    private boolean array;
    /**
     * 固定值
     */
    private String fixedValue;
    /**
     * 表达式路径
     */
    private String evalPath;
    /**
     * 字段类型(组件类型)
     */
    private String fieldType;

    /**
     * 映射字段
     */
    private String mappingField;

    /**
     * 是否候选子key(主要是分录id)
     */
    private Boolean candidateKey;

    /**
     * Returns the boxed flag, which is null when the six-argument constructor was used, so
     * unboxing it needs a null check.
     */
    public Boolean isCandidateKey() {
        return candidateKey;
    }

    public void setCandidateKey(Boolean candidateKey) {
        this.candidateKey = candidateKey;
    }

    /**
     * 当前字段为分录字段时，此处就是其子字段
     */
    private List<EsConvertField> subEsConvertFields;

    public List<EsConvertField> getSubEsConvertFields() {
        return subEsConvertFields;
    }

    public void setSubEsConvertFields(List<EsConvertField> subEsConvertFields) {
        this.subEsConvertFields = subEsConvertFields;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public String getEvalPath() {
        return evalPath;
    }

    public void setEvalPath(String evalPath) {
        this.evalPath = evalPath;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    /**
     * Leaves both candidateKey and mappingField null; mappingField can only be set through its
     * setter.
     */
    public EsConvertField(String fieldKey, boolean isArray, String fixedValue, String evalPath, String outputFieldType, List<EsConvertField> subEsConvertFields) {
        this.fieldKey = fieldKey;
        this.array = isArray;
        this.fixedValue = fixedValue;
        this.evalPath = evalPath;
        this.fieldType = outputFieldType;
        this.subEsConvertFields = subEsConvertFields;
    }

    /**
     * The same as the six-argument constructor, except that it also sets candidateKey, so the flag
     * is never null here.
     */
    public EsConvertField(String fieldKey, boolean isArray, String fixedValue, String evalPath, String outputFieldType, List<EsConvertField> subEsConvertFields, boolean candidateKey) {
        this.fieldKey = fieldKey;
        this.array = isArray;
        this.fixedValue = fixedValue;
        this.evalPath = evalPath;
        this.fieldType = outputFieldType;
        this.subEsConvertFields = subEsConvertFields;
        this.candidateKey = candidateKey;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
