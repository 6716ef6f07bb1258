/*
 * Creates, reads, changes and deletes a search index described by an EsConfig, and fills or
 * updates its documents from entity rows. Syncing reads rows in pages of 5000 ordered by the
 * configured primary key field. It folds all rows sharing a key into one document, and holds the
 * last key of each full page over to the next page so that key's rows are not split. Each page is
 * written with either batch save or batch update. After each page, child configs driven by this
 * config are loaded, and their rows are written into the parent documents that reference them
 * through the same paging routine. Configs marked as parent-driven cannot be synced on their own.
 */
package kd.scm.pbd.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.EsMappingIndexsBuilderService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * ES数据同步服务实现类
 */
public class EsConfigServiceImpl implements EsConfigService {

    private static final Log log = LogFactory.getLog(EsConfigServiceImpl.class.getName());
    /**
     * 业务主键
     */
    private static final String BUSINESSKEY = "businesskey";

    /**
     * 索引初始化
     *
     * @param esConfig
     */
    @Override
    public void initIndex(EsConfig esConfig) {
        // Any failure, including one from the region's mapping builder, is logged and rethrown as
        // KDBizException with the esException code.
        try {
            String indexName = esConfig.getIndexName();
            // The mapping builder is looked up by region, so the property list depends on
            // esConfig.getRegion().
            List<EsMappingProperty> esMappingIndexs = PbdDomainServiceFactory.serviceOf(EsMappingIndexsBuilderService.class, esConfig.getRegion()).build(esConfig);
            // Copying into a new HashMap keeps the two puts below from changing the map returned
            // by getIndexSettings.
            Map<String, Object> settingsMap = new HashMap<>(CommonUtil.getIndexSettings(esConfig.getRegion()));

            String analysisStr = "{\n" +
                    "      \"analyzer\": {\n" +
                    "        \"ngram_analyzer\": {\n" +
                    "          \"tokenizer\": \"ngram_tokenizer\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tokenizer\": {\n" +
                    "        \"ngram_tokenizer\": {\n" +
                    "          \"type\": \"ngram\",\n" +
                    "          \"min_gram\": 2,\n" +
                    "          \"max_gram\": 10,\n" +
                    "          \"token_chars\": [\n" +
                    "            \"letter\",\n" +
                    "            \"digit\"\n" +
                    "          ]\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }";
            // The ngram tokenizer treats letters and digits as token characters and emits grams of
            // 2 to 10 characters; for example, "ab12" yields ab, ab1, ab12, b1, b12 and 12.
            settingsMap.put("analysis", JSON.parse(analysisStr));
            // max_ngram_diff must be at least max_gram minus min_gram, here 10 - 2 = 8, or the
            // index settings reject the tokenizer.
            settingsMap.put("max_ngram_diff", 8);
            esConfig.getEsStorage().createIndex(esConfig.getRegion(), indexName, settingsMap);
            // Array and combo types are retyped only after the index exists and before the mapping
            // is sent; the change mutates the EsMappingProperty objects in place.
            handleArrayAndEnum2Keyword(esMappingIndexs);
            esConfig.getEsStorage().addMappingIndex(indexName, "_doc", esMappingIndexs.toArray(new EsMappingProperty[0]));
        } catch (Exception e) {
            log.warn("初始化索引失败：" + ExceptionUtil.getStackTrace(e));
            throw new KDBizException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    /**
     * 获取索引mapping
     *
     * @param esConfig
     */
    @Override
    public Map<String, Object> getIndexMapping(EsConfig esConfig) {
        return esConfig.getEsStorage().getIndexMapping(new String[]{esConfig.getIndexName()});
    }

    /**
     * Walks nested properties depth first and retypes ARRAY and COMBO properties as KEYWORD;
     * NESTED properties themselves keep their type.
     */
    private void handleArrayAndEnum2Keyword(List<EsMappingProperty> esMappingIndexs) {
        for (EsMappingProperty esMappingProperty : esMappingIndexs) {
            if (esMappingProperty.getDataType() == EsDataType.NESTED) {
                handleArrayAndEnum2Keyword(esMappingProperty.getNests());
            }
            if (esMappingProperty.getDataType() == EsDataType.ARRAY || esMappingProperty.getDataType() == EsDataType.COMBO) {
                esMappingProperty.setDataType(EsDataType.KEYWORD);
            }
        }
    }

    /**
     * 删除索引
     *
     * @param esConfig
     */
    @Override
    public void delIndex(EsConfig esConfig) {
        esConfig.getEsStorage().deleteIndex(esConfig.getIndexName());
    }

    /**
     * 数据同步
     *
     * @param esConfig
     */
    @Override
    public EsSyncResult dataSync(EsConfig esConfig) {
        // Uses the config's own filter list, or no filter when that list is null, and writes with
        // batch save.
        return sync(esConfig, true);
    }

    /**
     * 数据同步
     *
     * @param esConfig
     */
    @Override
    public EsSyncResult dataSyncByBusinessKeys(EsConfig esConfig, List<String> businessKeys) {
        List<QFilter> filter = new ArrayList<>();
        // Keys are parsed as Long, so a non-numeric key throws NumberFormatException, and
        // duplicate keys collapse in the set. Only this id filter applies; the config's own filter
        // is not added.
        filter.add(new QFilter("id", "in", businessKeys.stream().map(Long::valueOf).collect(Collectors.toSet())));
        return sync(esConfig, true, filter.toArray(new QFilter[0]));
    }

    /**
     * 单据操作数据除去
     *
     * @param esConfig
     * @param businessKeys
     */
    @Override
    public void delDataByBusinessKeys(EsConfig esConfig, List<String> businessKeys) {
        log.info("kd.scm.pbd.domain.service.impl.EsConfigServiceImpl.delDataByBusinessKeys.businessKeys:" + businessKeys);
        //其他类型索引置为null
        if (esConfig.isUpdate()) {
            // In update mode the documents are kept and every non-primary-key property is set to
            // null, matching documents by the businesskey field.
            List<EsMappingProperty> esMappingPropertys = esConfig.getEsMappingPropertys();
            List<EsPropertyValue> upFields = new ArrayList<>(esMappingPropertys.size());
            for (EsMappingProperty esMappingProperty : esMappingPropertys) {
                if (!esMappingProperty.isPrimaryKey()) {
                    upFields.add(new EsPropertyValue(esMappingProperty.getPropertyName(), null));
                }
            }
            //查询条件业务主键
            updateByQuery(esConfig, Collections.singletonList(new EsFilterField(BUSINESSKEY, "in", businessKeys.toArray())), upFields.toArray(new EsPropertyValue[0]));
        } else {
            // Outside update mode the keys are used directly as document ids for bulk deletion.
            esConfig.getEsStorage().bulkDelete(esConfig.getIndexName(), "_doc", businessKeys);
        }
    }

    private EsSyncResult sync(EsConfig esConfig, boolean upsert) {
        List<QFilter> filter = esConfig.getFilter();
        return sync(esConfig, upsert, filter == null ? new QFilter[0] : filter.toArray(new QFilter[0]));
    }

    private EsSyncResult sync(EsConfig esConfig, boolean upsert, QFilter[] filters) {
        // Parent-driven configs are written only through their parent's syncChildEsData, which
        // calls batchSyn directly and so does not reach this check.
        if (esConfig.isHandleByParent()) {
            throw new KDBizException(ResManager.loadKDString("该配置数据同步开启了父配置触发，不允许单独触发数据同步。", "EsConfigServiceImpl_0", "scm-pbd-business"));
        }
        // A null child map means documents are keyed by this config's own primary key values.
        return batchSyn(esConfig, upsert, filters, null);
    }

    /**
     * childMappingValueAndParentIdsMap is null for a direct sync; for a child sync it maps each
     * child key string to the parent document ids that receive the child's values.
     */
    private EsSyncResult batchSyn(EsConfig esConfig, boolean upsert, QFilter[] filters, Map<Object, List<String>> childMappingValueAndParentIdsMap) {
        EsSyncResult res = new EsSyncResult();
        ORM orm = ORM.create();
        log.info("kd.scm.pbd.domain.service.impl.EsConfigServiceImpl.batchSave.filters:" + Arrays.toString(filters));
        String selectFields = esConfig.getSelectFields();
        log.info("kd.scm.pbd.domain.service.impl.EsConfigServiceImpl.batchSave.selectFields:" + selectFields);
        List<EsMappingProperty> esMappingPropertys = esConfig.getEsMappingPropertys();
        // 当前idPropertyValuesMap最后一条数据
        Map<String, Map<String, EsPropertyValue>> lastIdPropertyValuesMap = new HashMap<>();
        // These two maps carry at most one entry each: the last key of the previous full page, so
        // that key's rows on the next page merge into the same document.
        Map<String, EsBatchValue> lastEsBatchValueMap = new HashMap<>();
        int curPage = 0;
        int total = 0;
        boolean isContinue = true;
        while (isContinue) {
            // Seeding the page's maps with the carried entry puts it first in insertion order;
            // later rows of the same key reuse its property map and batch value.
            LinkedHashMap<String, EsBatchValue> esBatchValueMap = new LinkedHashMap<>(lastEsBatchValueMap);
            Map<String, Map<String, EsPropertyValue>> idPropertyValuesMapForChild;
            try (DataSet dataSet = getDataSet(esConfig, filters, orm, selectFields, curPage)) {
                LinkedHashMap<String, Map<String, EsPropertyValue>> idPropertyValuesMap = new LinkedHashMap<>(lastIdPropertyValuesMap);
                int curPageSize = 0;
                for (Row row : dataSet) {
                    curPageSize++;
                    for (EsMappingProperty esMappingProperty : esMappingPropertys) {
                        // Later rows with the same key overwrite scalar entries in the per-key map
                        // but reuse its nested entries.
                        fillEsPropertyValues(idPropertyValuesMap, row, esMappingProperty, esConfig);
                    }
                    // A key's first row builds the batch value from that row's property objects.
                    // Later rows only grow its ARRAY sets and nested lists, so scalar fields keep
                    // the first row's values.
                    EsBatchValue esBatchValue = esBatchValueMap.get(row.getString(esConfig.getPrimaryKeyField()));
                    if (esBatchValue != null) {
                        esBatchValueMap.put(row.getString(esConfig.getPrimaryKeyField()), mergeEsBatchValue(esBatchValue, new ArrayList<>(idPropertyValuesMap.get(row.getString(esConfig.getPrimaryKeyField())).values())));
                    } else {
                        esBatchValueMap.put(row.getString(esConfig.getPrimaryKeyField()), new EsBatchValue(row.getString(esConfig.getPrimaryKeyField()), idPropertyValuesMap.get(row.getString(esConfig.getPrimaryKeyField())).values().toArray(new EsPropertyValue[0])));
                    }
                }

                // A short page means the query is exhausted. A page of exactly 5000 rows
                // continues, and if the next page is empty, only the carried key is written.
                if (curPageSize < 5000) {
                    isContinue = false;
                }

                log.info("kd.scm.pbd.domain.service.impl.EsConfigServiceImpl.save.curPage:" + curPage + System.lineSeparator() + "size:" + esBatchValueMap.size());

                //将idPropertyValuesMap最后一个元素保留用于下次与新数据合并
                if (isContinue) {
                    // The last inserted key is the highest in primary key order, because the query
                    // sorts by that field. For example, if a page ends with two of key 42's three
                    // rows, 42 is written with the next page after its third row merges in.
                    lastIdPropertyValuesMap = getAndRemoveLast(idPropertyValuesMap);
                    lastEsBatchValueMap = getAndRemoveLast(esBatchValueMap);
                }
                curPage++;
                // Counts this page's documents after the carried key is removed, so each key is
                // counted once.
                total += esBatchValueMap.size();
                // Children see only this page's keys; the carried key reaches them with the page
                // in which it is written.
                idPropertyValuesMapForChild = idPropertyValuesMap;
            }

            EsBatchValue[] esBatchValues = getEsBatchValues(esBatchValueMap, childMappingValueAndParentIdsMap);
            // Batch save failures propagate and end the sync; batch update failures are recorded
            // and the next page still runs.
            if (upsert) {
                esConfig.getEsStorage().batchSave(esConfig.getIndexName(), "_doc", esBatchValues);
                res.addSuccess(esBatchValues.length);
            } else {
                try {
                    esConfig.getEsStorage().batchUpdate(esConfig.getIndexName(), "_doc", esBatchValues);
                    res.addSuccess(esBatchValues.length);
                } catch (KDException e) {
                    if (e.getMessage() != null && e.getMessage().length() > 50) {
                        // curPage has already been advanced, so the page number in the message is
                        // one-based; messages longer than 50 characters are cut to their first 50.
                        res.addErrorInfo("curPage:" + curPage + "," + e.getMessage().substring(0, 50));
                    } else {
                        res.addErrorInfo("curPage:" + curPage + "," + e.getMessage());
                    }
                }
            }
            // Child configs are synced after every page through batchSyn, which syncs their own
            // children in turn; their error texts are added to this result.
            syncChildEsData(esConfig, idPropertyValuesMapForChild, upsert).getErrorInfos().forEach(res::addErrorInfo);//处理子配置触发
        }
        res.setTotal(total);
        return res;
    }

    private DataSet getDataSet(EsConfig esConfig, QFilter[] filters, ORM orm, String selectFields, int curPage) {
        // Ordering by the primary key field keeps each key's rows together, which the carry logic
        // in batchSyn needs; page n covers rows n*5000 through n*5000+4999.
        return orm.queryDataSet(this.getClass().getName(), esConfig.getIndexEntityNumber(), selectFields, filters, esConfig.getPrimaryKeyField(), curPage * 5000, 5000);
    }

    private EsBatchValue[] getEsBatchValues(LinkedHashMap<String, EsBatchValue> esBatchValueMap, Map<Object, List<String>> childMappingValueAndParentIdsMap) {
        // In a direct sync each batch value is written under its own key.
        if (childMappingValueAndParentIdsMap == null) {
            return esBatchValueMap.values().toArray(new EsBatchValue[0]);
        }
        List<EsBatchValue> esBatchValues = new ArrayList<>(esBatchValueMap.size());
        // Each child's values are copied to every parent id that references it, and children with
        // no parent are dropped. For example, with {"77": ["1", "2"]}, child 77's values are
        // written into documents 1 and 2. Keys match as strings.
        esBatchValueMap.forEach((childId, esBatchValue) -> {
            List<String> parentIds = childMappingValueAndParentIdsMap.get(childId);
            if (!CollectionUtils.isEmpty(parentIds)) {
                for (String parentId : parentIds) {
                    esBatchValues.add(new EsBatchValue(parentId, esBatchValue.getValues()));
                }
            }
        });
        return esBatchValues.toArray(new EsBatchValue[0]);
    }

    /**
     * 同步子配置数据
     *
     * @param idPropertyValuesMap
     */
    private EsSyncResult syncChildEsData(EsConfig esConfig, Map<String, Map<String, EsPropertyValue>> idPropertyValuesMap, boolean upsert) {
        EsSyncResult res = new EsSyncResult();
        // Only child configs that point at this config, are flagged as parent-driven, are audited
        // and are enabled are used; they are read through the cache.
        QFilter qFilter = new QFilter("parentesconfig", "=", esConfig.getConfigId());
        qFilter.and("ishandlebyparent", "=", true);
        qFilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> childEsConfigs = BusinessDataServiceHelper.loadFromCache("pbd_esconfig", qFilter.toArray());
        if (childEsConfigs == null || childEsConfigs.isEmpty()) {
            return res;
        }
        childEsConfigs
                .forEach((id, dyn) -> {
                    // Error texts from every child are collected; an exception thrown by one child
                    // stops the remaining children.
                    createChildEcBatchValueAndSyncParent(dyn, idPropertyValuesMap, upsert).getErrorInfos().forEach(res::addErrorInfo);
                });
        return res;
    }

    private EsSyncResult createChildEcBatchValueAndSyncParent(DynamicObject dynamicObject, Map<String, Map<String, EsPropertyValue>> idPropertyValuesMap, boolean upsert) {
        EsSyncResult res = new EsSyncResult();
        EsConfig esConfig = new EsConfig(dynamicObject);
        // The child's EsPrimaryKeyField names the property in the parent document that holds the
        // child key.
        String esMapping = esConfig.getEsPrimaryKeyField();
        List<Object> values = new ArrayList<>(idPropertyValuesMap.size());
        //key-字属性值，values-父id值
        Map<Object, List<String>> childMappingValueAndParentIdsMap = new HashMap<>(idPropertyValuesMap.size());
        // Parents lacking that property or holding null there are skipped; the value's string form
        // becomes the lookup key used later by getEsBatchValues.
        idPropertyValuesMap.forEach((parentId, propertyValuesMap) -> {
            EsPropertyValue propertyValue = propertyValuesMap.get(esMapping);
            if (propertyValue != null && propertyValue.getValue() != null) {
                values.add(propertyValue.getValue());
                List<String> parentIds = childMappingValueAndParentIdsMap.computeIfAbsent(propertyValue.getValue().toString(), k -> new ArrayList<>());
                parentIds.add(parentId);
            }
        });

        // With no referenced keys no query runs and an empty result is returned.
        if (!values.isEmpty()) {
            // Values may repeat when several parents reference the same child.
            QFilter childQFilter = new QFilter(esConfig.getPrimaryKeyField(), "in", values);
            res = batchSyn(esConfig, upsert, childQFilter.toArray(), childMappingValueAndParentIdsMap);
        }
        return res;
    }

    /**
     * 数据更新
     *
     * @param esConfig
     */
    @Override
    public EsSyncResult dataUpdate(EsConfig esConfig) {
        // Writes with batch update, so per-page failures are collected instead of thrown.
        return sync(esConfig, false);
    }

    @Override
    public Object getIndexSetting(EsConfig esConfig) {
        // Settings are requested for this one index, and the entry under its name is returned.
        return esConfig.getEsStorage().getIndexSettings(new String[]{esConfig.getIndexName()}).get(esConfig.getIndexName());
    }

    @Override
    public void updateIndexSetting(EsConfig esConfig, Map<String, Object> settingsMap) {
        esConfig.getEsStorage().updateIndexSetting(esConfig.getRegion(), esConfig.getIndexName(), settingsMap);
    }

    @Override
    public void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> esBatchValues) {
        esConfig.getEsStorage().batchUpdate(esConfig.getIndexName(), "_doc", esBatchValues.toArray(new EsBatchValue[0]));
    }

    @Override
    public void updateByQuery(EsConfig esConfig, List<EsFilterField> filters, EsPropertyValue[] upFields) {
        // delDataByBusinessKeys uses this to null fields on documents matched by businesskey.
        esConfig.getEsStorage().updateByQuery(esConfig.getIndexName(), "_doc", filters, upFields);
    }

    /**
     * Iterating to the end finds the last inserted key of a LinkedHashMap. That entry is removed
     * from the source and returned as a one-entry map. Callers pass it only the maps of a full
     * page, which are never empty.
     */
    private <T> Map<String, T> getAndRemoveLast(Map<String, T> idPropertyValuesMap) {
        Map<String, T> res = new HashMap<>();
        String lastKey = "";
        for (Map.Entry<String, T> entry : idPropertyValuesMap.entrySet()) {
            lastKey = entry.getKey();
        }
        res.put(lastKey, idPropertyValuesMap.remove(lastKey));
        return res;
    }

    private EsBatchValue mergeEsBatchValue(EsBatchValue esBatchValue, List<EsPropertyValue> propertyValues) {
        // Only ARRAY properties are merged. Each set gains the values of same-named properties
        // from the new row, in place, so the returned object is the one passed in. For example,
        // {A} merged with a row holding {B} becomes {A, B}, and a repeated A is kept once.
        for (EsPropertyValue esPropertyValue : esBatchValue.getValues()) {
            if (esPropertyValue.getDataType() == EsDataType.ARRAY) {
                @SuppressWarnings("unchecked")
                Set<Object> value = (Set<Object>) esPropertyValue.getValue();
                for (EsPropertyValue ortherPropertyValue : propertyValues) {
                    if (esPropertyValue.getPropertyName().equals(ortherPropertyValue.getPropertyName())) {
                        @SuppressWarnings("unchecked")
                        Collection<Object> otherValues = ((Collection<Object>) ortherPropertyValue.getValue());
                        value.addAll(otherValues);
                    }
                }
            }
        }
        return esBatchValue;
    }

    private void fillEsPropertyValues(Map<String, Map<String, EsPropertyValue>> idPropertyValueMap, Row row, EsMappingProperty esMappingProperty, EsConfig esConfig) {
        // An existing map for this key is reused, so properties from earlier rows of the key stay
        // in it; a new map is stored back at the end.
        Map<String, EsPropertyValue> esPropertyValueMap = idPropertyValueMap.getOrDefault(row.getString(esConfig.getPrimaryKeyField()), new HashMap<>());
        EsPropertyValue esPropertyValue;
        if (StringUtils.isBlank(esMappingProperty.getMappingField())) {
            // With no mapping field, the configured default value is used for every row.
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), esMappingProperty.getDefaultValue());
        } else if (esMappingProperty.getDataType() == EsDataType.NESTED) {

            // An existing nested property for this key is reused, so each row appends one nested
            // element to it instead of replacing it.
            esPropertyValue = esPropertyValueMap.getOrDefault(esMappingProperty.getPropertyName(), new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField())));
            // The nested properties are filled into a scratch map under the same key, which
            // therefore holds one entry, and then flattened into one element list.
            Map<String, Map<String, EsPropertyValue>> nestIdEsPropertyValueMap = new HashMap<>(esMappingProperty.getNests().size() << 2);
            for (EsMappingProperty nestEsMappingProperty : esMappingProperty.getNests()) {
                fillEsPropertyValues(nestIdEsPropertyValueMap, row, nestEsMappingProperty, esConfig);
            }
            List<EsPropertyValue> nestEsPropertyValues = new ArrayList<>();
            nestIdEsPropertyValueMap.forEach((k, v) -> nestEsPropertyValues.addAll(v.values()));
            // Identical nested elements produced by repeated rows are added only once.
            if (nestValueNotExist(nestEsPropertyValues, esPropertyValue.nests)) {
                esPropertyValue.nests.add(nestEsPropertyValues);
            }


        } else if (esMappingProperty.getDataType() == EsDataType.ARRAY) {
            Set<Object> value = new LinkedHashSet<>();
            // Only this row's value is stored here; mergeEsBatchValue later adds values from
            // further rows with the same key.
            value.add(row.get(esMappingProperty.getMappingField()));
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), value);
        } else if (esMappingProperty.getDataType() == EsDataType.COMBO) {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
            // A second property, named with SUFFIX_NAME, holds the display name that getComboName
            // returns for the raw value.
            EsPropertyValue enumNameValue = new EsPropertyValue(esMappingProperty.getPropertyName() + EsConfig.SUFFIX_NAME, esMappingProperty.getDataType(), esConfig.getComboName(esMappingProperty.getMappingField(), row.getString(esMappingProperty.getMappingField())));
            esPropertyValueMap.put(esMappingProperty.getPropertyName() + EsConfig.SUFFIX_NAME, enumNameValue);
        } else if (esMappingProperty.isWithPinyin()) {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
            try {
                // Pinyin is added only for non-blank values; if building it fails, the error is
                // logged and the raw value is still stored.
                if (StringUtils.isNotBlank((Object) row.get(esMappingProperty.getMappingField()))) {
                    // The pinyin property is typed ARRAY, so it merges across rows like the other
                    // array properties.
                    EsPropertyValue pyValue = new EsPropertyValue(esMappingProperty.getPropertyName() + EsConfig.SUFFIX_PY, EsDataType.ARRAY, Arrays.stream(PinYinUtil.getMergePinyin(row.getString(esMappingProperty.getMappingField()))).collect(Collectors.toSet()));
                    esPropertyValueMap.put(esMappingProperty.getPropertyName() + EsConfig.SUFFIX_PY, pyValue);
                }
            } catch (Exception e) {
                log.error(ExceptionUtil.getStackTrace(e));
            }
        } else {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
        }
        esPropertyValueMap.put(esMappingProperty.getPropertyName(), esPropertyValue);
        // Storing the map back matters for keys seen for the first time.
        idPropertyValueMap.put(row.getString(esConfig.getPrimaryKeyField()), esPropertyValueMap);
    }

    /**
     * Returns false when an existing nested element matches the candidate in every property,
     * counting two nulls as equal and comparing the count with the candidate's property count. For
     * example, candidate {a=1, b=null} against existing [a=1, b=null] gives count 2, so the
     * candidate is not added.
     */
    private boolean nestValueNotExist(List<EsPropertyValue> nestEsPropertyValues, List<Object> nests) {
        Map<String, Object> map = new HashMap<>(nestEsPropertyValues.size() << 2);
        for (EsPropertyValue esPropertyValue : nestEsPropertyValues) {
            map.put(esPropertyValue.getPropertyName(), esPropertyValue.getValue());
        }
        for (Object nest : nests) {
            if (nest instanceof List) {
                @SuppressWarnings("unchecked")
                List<EsPropertyValue> esPropertyValues = (List<EsPropertyValue>) nest;
                int count = 0;
                for (EsPropertyValue esPropertyValue : esPropertyValues) {
                    if (esPropertyValue.getValue() == null && map.get(esPropertyValue.getPropertyName()) == null) {
                        count++;
                        continue;
                    }
                    //nest的所有字段对应值都一样，则判定为同一条件子数据
                    if (esPropertyValue.getValue() != null && esPropertyValue.getValue().equals(map.get(esPropertyValue.getPropertyName()))) {
                        count++;
                    }
                }
                if (count == map.size()) {
                    return false;
                }
            }
        }
        return true;
    }
}
