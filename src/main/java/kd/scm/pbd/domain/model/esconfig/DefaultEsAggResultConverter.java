/*
 * Turns an aggregation result into a nested map, following field rules read from the "outputentry"
 * rows of the configuration object. The rows form a parent/child tree through their id and pid.
 * getEsAggOutputFields rebuilds that tree on every convert call. resolveInput then walks it over
 * the input: at each level it takes a fixed value or evaluates a JSONPath, and it recurses into
 * STRUCT fields with their child rules. The converter keeps no state between calls apart from the
 * configuration object.
 */
package kd.scm.pbd.domain.model.esconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class DefaultEsAggResultConverter implements EsAggResultConverter {

    private final DynamicObject esAggDyn;

    public DefaultEsAggResultConverter(DynamicObject esAggDyn) {
        this.esAggDyn = esAggDyn;
    }

    /**
     * Builds the field tree in row order and returns only the top-level fields. A child row's
     * parent must already have been read, because the lookup sees only rows that came earlier.
     */
    private List<EsConvertField> getEsAggOutputFields() {
        Map<Long, EsConvertField> resMap = new LinkedHashMap<>();
        Set<Long> subFeildIdSet = new HashSet<>();
        DynamicObjectCollection outputEntryCol = esAggDyn.getDynamicObjectCollection("outputentry");
        for (DynamicObject outputEntry : outputEntryCol) {
            String outputFieldKey = outputEntry.getString("fieldkey");
            String outputFieldType = outputEntry.getString("fieldtype");
            boolean isArray = outputEntry.getBoolean("isarray");
            String fixedValue = outputEntry.getString("fixedvalue");
            String evalPath = outputEntry.getString("evalpath");
            long id = outputEntry.getLong("id");
            long pid = outputEntry.getLong("pid");
            List<EsConvertField> subEsConvertFields = new ArrayList<>();
            EsConvertField esConvertField = new EsConvertField(outputFieldKey, isArray, fixedValue, evalPath, outputFieldType, subEsConvertFields);
            resMap.put(id, esConvertField);
            // A pid of 0 marks a top-level field. Any other pid attaches the field to its parent's
            // child list.
            if (pid != 0) {
                EsConvertField parentEsAggOutPutField = resMap.get(pid);
                parentEsAggOutPutField.getSubEsConvertFields().add(esConvertField);
                subFeildIdSet.add(id);
            }
        }
        // Child fields are dropped from the map only after every row has been read, so a later row
        // can still find them as its parent.
        subFeildIdSet.forEach(resMap::remove);
        return new ArrayList<>(resMap.values());
    }

    @Override
    public Map<String, Object> convert(Object input) {
        List<EsConvertField> esConvertFields = getEsAggOutputFields();
        return resolveInput(input, esConvertFields);
    }

    /**
     * Produces one map for one input object and calls itself for each STRUCT child.
     */
    private Map<String, Object> resolveInput(Object input, List<EsConvertField> esConvertFields) {
        JSONObject res = new JSONObject();
        for (EsConvertField esConvertField : esConvertFields) {
            // A fixed value takes precedence over any path and is stored as the raw string.
            if (StringUtils.isNotEmpty(esConvertField.getFixedValue())) {
                res.put(esConvertField.getFieldKey(), esConvertField.getFixedValue());
                continue;
            }
            Object value;
            if (StringUtils.isNotEmpty(esConvertField.getEvalPath())) {
                value = JSONPath.eval(input, esConvertField.getEvalPath());
            } else {
                // Without an eval path the field reads the current input itself. This lets a
                // STRUCT regroup fields of the same object.
                value = input;
            }
            if (value == null) {
                res.put(esConvertField.getFieldKey(), null);
                continue;
            }
            // If the field's isarray flag disagrees with whether the value is a List, conversion
            // stops with a KDBizException that carries the input, the value and the field.
            if (!esConvertField.isArray() && value instanceof List) {
                String inputJson = System.lineSeparator() + "input:" + input + System.lineSeparator() + "value:" + value + System.lineSeparator() + "fieldInfo:" + esConvertField;
                throw new KDBizException(esConvertField.getFieldKey() + " require list but find object" + inputJson);
            }
            if (esConvertField.isArray() && !(value instanceof List)) {
                String inputJson = System.lineSeparator() + "input:" + input + System.lineSeparator() + "value:" + value + System.lineSeparator() + "fieldInfo:" + esConvertField;
                throw new KDBizException(esConvertField.getFieldKey() + " require object but find list" + inputJson);
            }
            // A non-STRUCT field is written only when it has an eval path, so a plain field with
            // neither path nor fixed value is left out of the result.
            if (!"STRUCT".equals(esConvertField.getFieldType())) {
                if (StringUtils.isNotEmpty(esConvertField.getEvalPath())) {
                    res.put(esConvertField.getFieldKey(), value);
                }
                continue;
            }
            // For example, a STRUCT array field "items" with path "$.buckets" and child "key" at
            // "$.key", given {"buckets":[{"key":"a"},{"key":"b"}]}, yields
            // {"items":[{"key":"a"},{"key":"b"}]}.
            if (esConvertField.isArray()) {
                JSONArray structObjs = new JSONArray();
                for (int i = 0; i < ((List<Object>) value).size(); i++) {
                    structObjs.add(resolveInput(((List<Object>) value).get(i), esConvertField.getSubEsConvertFields()));
                }
                res.put(esConvertField.getFieldKey(), structObjs);
            } else {
                res.put(esConvertField.getFieldKey(), resolveInput(value, esConvertField.getSubEsConvertFields()));
            }
        }
        return res;
    }


}
