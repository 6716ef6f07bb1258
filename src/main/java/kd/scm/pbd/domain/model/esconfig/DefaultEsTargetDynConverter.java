/*
 * Fills a business entity from a search result, following field rules in the "entryentity" rows of
 * the output configuration. getEsConvertFields rebuilds the id/pid tree of rules on every convert
 * call. It sorts each level's candidate-key fields first. resolveInput then writes fixed values,
 * mapped properties or JSONPath results into the entity, and turns STRUCT fields into entry rows.
 * When the search parameter already carries a target entity, that entity is updated in place.
 * Existing entry rows whose candidate-key value matches an incoming row are updated rather than
 * duplicated. keyDtMap passes the entry row type from a parent level down to its recursive child
 * calls.
 */
package kd.scm.pbd.domain.model.esconfig;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.param.ParameterUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;

public class DefaultEsTargetDynConverter implements EsTargetDynConverter{


    private final DynamicObject esOutputDyn;

    /**
     * Maps a STRUCT field key to the row type of its entry collection. It is filled just before
     * recursion so the child call can create a new row. It is keyed only by field key and lives as
     * long as the converter.
     */
    private final Map<String, DynamicObjectType> keyDtMap = new HashMap<>();

    public DefaultEsTargetDynConverter(DynamicObject esOutputDyn) {
        this.esOutputDyn = esOutputDyn;
    }

    /**
     * Unlike the aggregation converter, this reads the candidate-key flag and the mapped property
     * number. It also tolerates a missing parent.
     */
    private List<EsConvertField> getEsConvertFields() {
        Map<Long, EsConvertField> resMap = new LinkedHashMap<>();
        Set<Long> subFeildIdSet = new HashSet<>();
        DynamicObjectCollection outputEntryCol = esOutputDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject outputEntry : outputEntryCol) {
            String outputFieldKey = outputEntry.getString("fieldkey");
            String outputFieldType = outputEntry.getString("fieldtype");
            boolean isArray = outputEntry.getBoolean("isarray");
            String fixedValue = outputEntry.getString("fixedvalue");
            String evalPath = outputEntry.getString("evalpath");
            long id = outputEntry.getLong("id");
            long pid = outputEntry.getLong("pid");
            boolean candidateKey = outputEntry.getBoolean("candidateKey");
            List<EsConvertField> subEsConvertFields = new ArrayList<>();
            EsConvertField esConvertField = new EsConvertField(outputFieldKey, isArray, fixedValue, evalPath, outputFieldType, subEsConvertFields, candidateKey);
            DynamicObject esMappingDyn = outputEntry.getDynamicObject("esmapping");
            if (esMappingDyn != null) {
                esConvertField.setMappingField(esMappingDyn.getString("number"));
            }
            // A rule with no fixed value, eval path or mapping is skipped. Its children then find
            // no parent, so they are dropped from the tree as well.
            if (StringUtils.isEmpty(esConvertField.getFixedValue()) && StringUtils.isEmpty(esConvertField.getEvalPath())
                    && StringUtils.isEmpty(esConvertField.getMappingField())) {
                continue;
            }
            resMap.put(id, esConvertField);
            if (pid != 0) {
                EsConvertField parentEsAggOutPutField = resMap.get(pid);
                if (parentEsAggOutPutField != null) {
                    parentEsAggOutPutField.getSubEsConvertFields().add(esConvertField);
                }
                subFeildIdSet.add(id);
            }
        }
        // The list is copied before children are removed from the map, so the sort below reaches
        // child levels as well as top-level fields.
        List<EsConvertField> esConvertFields = new ArrayList<>(resMap.values());
        subFeildIdSet.forEach(resMap::remove);
        for (EsConvertField esConvertField : esConvertFields) {
            if (!esConvertField.getSubEsConvertFields().isEmpty()) {
                // Candidate-key children sort first at every level, so a matching existing entry is
                // chosen before other fields are written to the new row.
                esConvertField.getSubEsConvertFields().sort((a, b) -> b.isCandidateKey().compareTo(a.isCandidateKey()));
            }
        }
        return new ArrayList<>(resMap.values());
    }

    @Override
    public DynamicObject convert(EsResultVo input, EsSearchParam searchParam) {
        // The tree is rebuilt on every call, so configuration changes take effect without creating
        // a new converter.
        List<EsConvertField> esConvertFields = getEsConvertFields();
        return resolveInput(input, esConvertFields, searchParam, null, null);
    }


    private DynamicObject resolveInput(Object input, List<EsConvertField> esConvertFields, final EsSearchParam searchParam,
                                       EsConvertField parentEsConvertField, Map<String, DynamicObject> candicateValueToEntryMap) {
        DynamicObject res;
        // The top level either creates a new instance of the entity named by "targetentity", with
        // parameter defaults applied, or reuses the target carried in the search parameter.
        if (parentEsConvertField == null) {
            if (ObjectUtils.isEmpty(searchParam.getTargetDyn())) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(esOutputDyn.getDynamicObject("targetentity").getString("number"));
                res = (DynamicObject) entityType.createInstance();
                res = ParameterUtils.createDefaultEntity(entityType, res);
            } else {
                res = searchParam.getTargetDyn();
            }
        } else {
            // A nested level creates a detached row of the type recorded by its parent. The caller
            // decides whether to add it to the collection.
            res = new DynamicObject(keyDtMap.get(parentEsConvertField.getFieldKey()));
        }
        for (EsConvertField esConvertField : esConvertFields) {
            if (StringUtils.isNotEmpty(esConvertField.getFixedValue())) {
                res.set(esConvertField.getFieldKey(), esConvertField.getFixedValue());
                continue;
            }
            if (StringUtils.isNotEmpty(esConvertField.getMappingField())) {
                // A mapped field is read from the top-level property whose name is the mapping's
                // number, for example "$.billno".
                Object value = JSONPath.eval(input, "$." + esConvertField.getMappingField());
                // When a candidate-key value matches an existing entry, that entry replaces the
                // new row as the write target. Fields written before this point stay on the
                // discarded row.
                if (esConvertField.isCandidateKey()) {
                    DynamicObject needUpdateEntry = candicateValueToEntryMap.get(String.valueOf(value));
                    if (needUpdateEntry != null) {
                        res = needUpdateEntry;
                    }
                }
                IDataEntityProperty idataEntityProperty = res.getDynamicObjectType().getProperty(esConvertField.getFieldKey());
                // A base-data property is given the referenced id through its "_id" key rather
                // than an object.
                if (idataEntityProperty instanceof BasedataProp) {
                    res.set(esConvertField.getFieldKey() + "_id", value);
                } else {
                    res.set(esConvertField.getFieldKey(), value);
                }
                continue;
            }
            if (StringUtils.isNotEmpty(esConvertField.getEvalPath())) {
                Object value = JSONPath.eval(input, esConvertField.getEvalPath());
                // A null at a path sets the field to null; later fields at this level are still
                // filled.
                if (value == null) {
                    res.set(esConvertField.getFieldKey(), null);
                    continue;
                }
                if (!esConvertField.isArray() && value instanceof List) {
                    String inputJson = System.lineSeparator() + "input:" + input + System.lineSeparator() + "value:" + value + System.lineSeparator() + "fieldInfo:" + esConvertField;
                    throw new KDBizException(esConvertField.getFieldKey() + " require list but find object" + inputJson);
                }
                if (esConvertField.isArray() && !(value instanceof List)) {
                    String inputJson = System.lineSeparator() + "input:" + input + System.lineSeparator() + "value:" + value + System.lineSeparator() + "fieldInfo:" + esConvertField;
                    throw new KDBizException(esConvertField.getFieldKey() + " require object but find list" + inputJson);
                }
                if (!"STRUCT".equals(esConvertField.getFieldType())) {
                    if (esConvertField.isCandidateKey()) {
                        DynamicObject needUpdateEntry = candicateValueToEntryMap.get(String.valueOf(value));
                        if (needUpdateEntry != null) {
                            res = needUpdateEntry;
                        }
                    }
                    IDataEntityProperty idataEntityProperty = res.getDynamicObjectType().getProperty(esConvertField.getFieldKey());
                    if (idataEntityProperty instanceof BasedataProp) {
                        res.set(esConvertField.getFieldKey() + "_id", value);
                    } else {
                        res.set(esConvertField.getFieldKey(), value);
                    }
                    continue;
                }
                DynamicObjectCollection entryCol = res.getDynamicObjectCollection(esConvertField.getFieldKey());
                candicateValueToEntryMap = new HashMap<>();
                String candicateKeyField = "";
                // The lookup holds existing entries keyed by the string value of the first
                // candidate-key child. It is built only when the collection already has rows, so
                // an empty collection appends every incoming row.
                if (!entryCol.isEmpty()) {
                    candicateKeyField = getCandicateKeyField(esConvertField);
                    if (!StringUtils.isEmpty(candicateKeyField)) {
                        for (DynamicObject entry : entryCol) {
                            candicateValueToEntryMap.put(entry.getString(candicateKeyField), entry);
                        }
                    }
                }
                keyDtMap.put(esConvertField.getFieldKey(), entryCol.getDynamicObjectType());
                for (int i = 0; i < ((List<Object>) value).size(); i++) {
                    DynamicObject entry = resolveInput(((List<Object>) value).get(i), esConvertField.getSubEsConvertFields(),
                            searchParam, esConvertField, candicateValueToEntryMap);
                    // For example, with existing rows keyed "M1" and incoming rows "M1" and "M2",
                    // the M1 row is updated in place and only M2 is appended. New rows are not
                    // added to the lookup, so two incoming rows with the same new value are both
                    // appended.
                    if (StringUtils.isEmpty(candicateKeyField) || !candicateValueToEntryMap.containsKey(entry.getString(candicateKeyField))) {
                        entryCol.add(entry);
                    }
                }
            }
        }
        return res;
    }


    /**
     * Returns the first candidate-key child, or an empty string when there is none.
     */
    private String getCandicateKeyField(EsConvertField esConvertField) {
        String res = "";
        for (EsConvertField subEsConvertField : esConvertField.getSubEsConvertFields()) {
            if (subEsConvertField.isCandidateKey()) {
                return subEsConvertField.getFieldKey();
            }
        }
        return res;
    }


}
