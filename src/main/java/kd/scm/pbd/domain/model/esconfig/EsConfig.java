/*
 * Wraps one "pbd_esconfig" record and derives from it what an Elasticsearch index needs: the index
 * name and storage, the mapping properties (with extra display-name, pinyin and nested child
 * properties), the source field list, query filters and aggregation builders. Most getters read
 * the record again on every call. The primary-key names, aggregation handler maps, aggregation
 * result converters, target converter and combo caption maps are built once on first use and then
 * kept on the instance. Aggregation handlers are created by reflection and receive this object, so
 * they can call back into it. Methods that read the record need the id or record constructor,
 * because the no-argument one leaves it null.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsTokenizerType;
import kd.scm.common.util.ExceptionUtil;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * 描述：对ES配置的解析结果
 */
public class EsConfig {

    private static final Log log = LogFactory.getLog(EsConfig.class.getName());
    /**
     * Appended to a combo property's name to form the keyword property that holds its display
     * caption, e.g. "status" becomes "status_name".
     */
    public static final String SUFFIX_NAME = "_name";
    /**
     * Appended to a property's name to form the keyword property that carries its pinyin form,
     * e.g. "name" becomes "name_py".
     */
    public static final String SUFFIX_PY = "_py";
    /**
     * The configuration record that all readers use; it stays null after the no-argument
     * constructor.
     */
    private DynamicObject dyn;
    /**
     * Aggregation handlers keyed by aggregation record id, filled together with the type-number
     * map by initAggHandlerCacheMap.
     */
    private Map<Long, EsAggHandler> aggDynIdHandlerCacheMap;
    /**
     * The same handlers keyed by aggregation type number; when two aggregations share a type, the
     * later one replaces the earlier.
     */
    private Map<String, EsAggHandler> typeNameAggHanlderCacheMap;
    /**
     * Result converters keyed by aggregation number, built only from the aggregations this
     * config's entries reference.
     */
    private Map<String, EsAggResultConverter> aggKeyResultConverterMap;
    /**
     * Built lazily from the configured output record, or replaced through the setter.
     */
    private EsTargetDynConverter esTargetDynConverter;
    /** ES配置里标记为主键的映射字段 */
    private String primaryKeyField;
    /** ES配置里标记为主键的ES字段 */
    private String esPrimaryKeyField;

    /**
     * enum combo value 2 name cache, key = enum field key
     */
    private final Map<String, Map<String, String>> fieldKeyToEnumMap = new HashMap<>();

    public EsConfig() {

    }

    /**
     * Loads the configuration through the platform cache by primary key.
     */
    public EsConfig(Long id) {
        this.dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_esconfig");
    }

    public EsConfig(DynamicObject dyn) {
        this.dyn = dyn;
    }

    /**
     * 父公式是否处理层级关系，如果存在上下级显示的时候就选择（true/false）
     * @return
     */
    public boolean isHandleByParent() {
        return dyn.getBoolean("ishandlebyparent");
    }

    /**
     * 获取主键字段，默认id
     * @return
     */
    public String getPrimaryKeyField() {
        // The result is cached after the first scan. The first flagged entry wins, and with no
        // flagged entry the value falls back to "id". If the flagged entry has a blank mapping
        // field, the cache stays blank and the next call scans again.
        if (StringUtils.isBlank(primaryKeyField)) {
            List<EsMappingProperty> esMappingProperties = getEsMappingPropertys();
            for (EsMappingProperty esMappingProperty : esMappingProperties) {
                if (esMappingProperty.isPrimaryKey()) {
                    primaryKeyField = esMappingProperty.getMappingField();
                    return primaryKeyField;
                }
            }
            primaryKeyField = "id";
        }
        return primaryKeyField;
    }

    /**
     * 获取指定为主键的字段（ES字段）
     * @return
     */
    public String getEsPrimaryKeyField() {
        // Works like getPrimaryKeyField but returns the ES property name of the flagged entry, so
        // the two can differ, e.g. mapping field "billno" stored as property "code".
        if (StringUtils.isBlank(esPrimaryKeyField)) {
            List<EsMappingProperty> esMappingProperties = getEsMappingPropertys();
            for (EsMappingProperty esMappingProperty : esMappingProperties) {
                if (esMappingProperty.isPrimaryKey()) {
                    esPrimaryKeyField = esMappingProperty.getPropertyName();
                    return esPrimaryKeyField;
                }
            }
            esPrimaryKeyField = "id";
        }
        return esPrimaryKeyField;
    }

    public Map<Long, EsAggHandler> getAggDynIdHandlerCacheMap() {
        // The check is for emptiness, not null, so a config with no usable handlers reloads the
        // aggregation records on every call.
        if (ObjectUtils.isEmpty(this.aggDynIdHandlerCacheMap)) {
            initAggHandlerCacheMap();
        }
        return this.aggDynIdHandlerCacheMap;
    }

    public Map<String, EsAggHandler> getTypeNameAggHanlderCacheMap() {
        // This tests the id-keyed map because both maps are filled in the same pass.
        if (ObjectUtils.isEmpty(this.aggDynIdHandlerCacheMap)) {
            initAggHandlerCacheMap();
        }
        return this.typeNameAggHanlderCacheMap;
    }

    public EsTargetDynConverter getEsTargetDynConverter() {
        // Built only once. It stays null, and returns null, when no output record is set and the
        // setter has not been called.
        if (this.esTargetDynConverter == null) {
            DynamicObject esOutputDyn = this.dyn.getDynamicObject("esoutput");
            if (esOutputDyn != null) {
                // Reloads the full "pbd_esoutput" record by primary key from the cache before
                // wrapping it in the default converter.
                esOutputDyn = BusinessDataServiceHelper.loadSingleFromCache(esOutputDyn.getPkValue(), "pbd_esoutput");
                this.esTargetDynConverter = new DefaultEsTargetDynConverter(esOutputDyn);
            }
        }
        return esTargetDynConverter;
    }

    public void setEsTargetDynConverter(EsTargetDynConverter esTargetDynConverter) {
        this.esTargetDynConverter = esTargetDynConverter;
    }

    public Long getConfigId() {
        return this.dyn.getLong("id");
    }

    public String getRegion() {
        return this.dyn.getString("region");
    }

    public String getIndexEntityNumber() {
        return this.dyn.getString("indexentity.number");
    }

    public String getNumber() {
        return this.dyn.getString("number");
    }

    public String getIndexKey() {
        // A child config that has a parent config uses the parent's index key, so both write to
        // the same index; isUpdate reports this case.
        DynamicObject parentEsconfig = this.dyn.getDynamicObject("parentesconfig");
        if (parentEsconfig != null) {
            return parentEsconfig.getString("indexkey");
        }
        return this.dyn.getString("indexkey");
    }

    public boolean isUpdate() {
        return this.dyn.getDynamicObject("parentesconfig") != null;
    }

    public List<QFilter> getFilter() {
        String filterConditonJson = this.dyn.getString("filtercondition");
        // Returns null, not an empty list, when no condition is stored, so callers must check for
        // null.
        if (StringUtils.isBlank(filterConditonJson)) {
            return null;
        }
        // The stored JSON is turned back into a FilterCondition and compiled against the index
        // entity's metadata into QFilters.
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(filterConditonJson, FilterCondition.class);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(this.getIndexEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilters();
    }

    public List<EsMappingProperty> getEsMappingPropertys() {
        // Rebuilt from the entries on every call, with no caching, including the cache loads for
        // nested records.
        DynamicObjectCollection entryentityCol = this.dyn.getDynamicObjectCollection("entryentity");
        List<EsMappingProperty> esMappingProperties = new ArrayList<>(entryentityCol.size());
        for (DynamicObject entry : entryentityCol) {
            String analyzer = entry.getString("esmapping.estokenizertype");
            EsMappingProperty esMappingProperty = new EsMappingProperty(entry.getString("esmapping.number"), getDataType(entry),
                    EsTokenizerType.fromVal(analyzer)
                    , entry.getBoolean("esmapping.withpinyin")
            );
            esMappingProperty.setBoost(entry.getBigDecimal("esmapping.boost"));
            esMappingProperty.setIndexEntityNumber(this.getIndexEntityNumber());
            esMappingProperty.setMappingField(entry.getString("esmapping.mappingfield"));
            esMappingProperty.setPrimaryKey(entry.getBoolean("isprimarykey"));
            esMappingProperty.setDefaultValue(entry.getString("esmapping.defaultvalue"));
            // A new id set for each entry; it is filled only for nested entries.
            Set<Object> nestsPropIdSet = new HashSet<>();
            // For an entry with the combo type, a derived keyword property is added. Both derived
            // properties are added before the entry's own property, so a combo "status" with
            // pinyin gives status_name, status_py, status. Derived properties get no mapping
            // field, boost or primary-key flag.
            if (esMappingProperty.getDataType() == EsDataType.COMBO) {
                //如果是combo,增加一个name字段，用于保存显示值
                EsMappingProperty comboNameProperty = new EsMappingProperty(entry.getString("esmapping.number") + SUFFIX_NAME,
                        EsDataType.KEYWORD, EsTokenizerType.STANDARD, entry.getBoolean("esmapping.withpinyin"));
                esMappingProperties.add(comboNameProperty);
            }
            //支持拼音设置
            if (esMappingProperty.isWithPinyin()) {
                EsMappingProperty pyProperty = new EsMappingProperty(
                        entry.getString("esmapping.number") + SUFFIX_PY,
                        EsDataType.KEYWORD,
                        EsTokenizerType.STANDARD, entry.getBoolean("esmapping.withpinyin"));
                esMappingProperties.add(pyProperty);
            }

            // A nested entry collects the ids of the property records it refers to, loads them in
            // one cache query, and attaches them as children through buildNests.
            if (esMappingProperty.getDataType() == EsDataType.NESTED) {
                DynamicObjectCollection nestedCol = entry.getDynamicObjectCollection("esmapping.nests");
                for (DynamicObject nested : nestedCol) {
                    nestsPropIdSet.add(nested.getDynamicObject("fbasedataid").getPkValue());
                }
                Map<Object, DynamicObject> esNestMappingPropertyMap = BusinessDataServiceHelper.loadFromCache("pbd_esmapping_property",
                        new QFilter[]{new QFilter("id", "in", nestsPropIdSet)});
                buildNests(esMappingProperty, esNestMappingPropertyMap);
            }
            esMappingProperties.add(esMappingProperty);
        }
        return esMappingProperties;
    }

    /**
     * 返回聚合字段key与聚合结果解析转换器的映射
     *
     * @return
     */
    public Map<String, EsAggResultConverter> getAggKeyResultConverterMap() {
        if (ObjectUtils.isEmpty(this.aggKeyResultConverterMap)) {
            initAggKeyResultCoverterMap();
        }
        return this.aggKeyResultConverterMap;
    }

    /**
     * Collects distinct aggregation ids in entry order and loads them in one cache call. It then
     * keys one converter per aggregation number, where a repeated number keeps the last converter
     * put.
     */
    private void initAggKeyResultCoverterMap() {
        this.aggKeyResultConverterMap = new LinkedHashMap<>(16);
        DynamicObjectCollection aggEntryCol = this.dyn.getDynamicObjectCollection("aggentry");
        Set<Long> aggIdSet = new LinkedHashSet<>(aggEntryCol.size());
        for (DynamicObject aggEntry : aggEntryCol) {
            DynamicObject aggDyn = aggEntry.getDynamicObject("esaggregation");
            if (aggDyn != null) {
                aggIdSet.add(aggDyn.getLong("id"));
            }

        }
        Map<Object, DynamicObject> aggDynMap = BusinessDataServiceHelper.loadFromCache(aggIdSet.toArray(), "pbd_esaggregation");
        for (DynamicObject aggDyn : aggDynMap.values()) {
            this.aggKeyResultConverterMap.put(aggDyn.getString("number"), new DefaultEsAggResultConverter(aggDyn));
        }
    }

    /**
     * Maps the stored data type string of the entry's mapping through EsDataType.fromVal.
     */
    private EsDataType getDataType(DynamicObject entry) {
        return EsDataType.fromVal(entry.getString("esmapping.datatype"));
    }

    /**
     * Turns each loaded nested property record into a child of the given property. It recurses
     * when a child is itself nested, so the depth follows the configuration.
     */
    private void buildNests(EsMappingProperty esMappingProperty,
                            Map<Object, DynamicObject> esNestMappingPropertyMap) {
        for (Map.Entry<Object, DynamicObject> esNestMappingPropertyEntry : esNestMappingPropertyMap.entrySet()) {
            DynamicObject esNestMappingPropertyDyn = esNestMappingPropertyEntry.getValue();
            EsMappingProperty esNestMappingProperty = new EsMappingProperty(esNestMappingPropertyDyn.getString("number"),
                    EsDataType.fromVal(esNestMappingPropertyDyn.getString("datatype")),
                    EsTokenizerType.fromVal(esNestMappingPropertyDyn.getString("estokenizertype"))
                    , esNestMappingPropertyDyn.getBoolean("withpinyin"));
            esNestMappingProperty.setBoost(esNestMappingPropertyDyn.getBigDecimal("boost"));
            esNestMappingProperty.setIndexEntityNumber(this.getIndexEntityNumber());
            esNestMappingProperty.setMappingField(getNestMappingField(esMappingProperty, esNestMappingPropertyDyn));
            if (esNestMappingProperty.getDataType() == EsDataType.NESTED) {
                DynamicObjectCollection nestedCol = esNestMappingPropertyDyn.getDynamicObjectCollection("nests");
                Set<Object> nestsPropIdSet = new HashSet<>();
                for (DynamicObject nested : nestedCol) {
                    nestsPropIdSet.add(nested.getDynamicObject("fbasedataid").getPkValue());
                }
                Map<Object, DynamicObject> innerEsNestMappingPropertyMap = BusinessDataServiceHelper.loadFromCache("pbd_esmapping_property",
                        new QFilter[]{new QFilter("id", "in", nestsPropIdSet)});
                buildNests(esNestMappingProperty, innerEsNestMappingPropertyMap);
            }
            esMappingProperty.addNest(esNestMappingProperty);
        }
    }

    private String getNestMappingField(EsMappingProperty esMappingProperty, DynamicObject esNestMappingPropertyDyn) {
        // Keeps only the first segment of the parent's mapping field, e.g. parent
        // "entryentity.material" with child "qty" gives "entryentity.qty"; the parent's mapping
        // field must not be null.
        return esMappingProperty.getMappingField().split("\\.")[0] + "." + esNestMappingPropertyDyn.getString("mappingfield");
    }

    public String getIndexName() {
        // Region-specific prefix, then "_", then the index key, which is the parent's key for
        // child configs.
        return CommonUtil.getIndexNamePrefix(getRegion()) + "_" + getIndexKey();
    }

    public EsStorage getEsStorage() {
        // The storage client is chosen by the configured region.
        return EsStorageFactory.getStorage(getRegion());
    }

    public String[] getDefaultSearchFields() {
        // One name for each top-level property, in the order of getEsMappingPropertys, including
        // the derived _name and _py properties but not nested children.
        List<EsMappingProperty> esMappingProperties = this.getEsMappingPropertys();
        String[] res = new String[esMappingProperties.size()];
        int i = 0;
        for (EsMappingProperty esMappingProperty : esMappingProperties) {
            res[i++] = esMappingProperty.getPropertyName();
        }
        return res;
    }

    public String getSelectFields() {
        // Builds a comma-joined list of source mapping fields. Properties with blank mapping
        // fields, which includes the derived _name and _py ones, are skipped. Nested children
        // follow their parent.
        StringBuilder resStrBuilder = new StringBuilder();
        List<EsMappingProperty> esMappingProperties = this.getEsMappingPropertys();
        boolean hasIdField = false;
        for (EsMappingProperty esMappingProperty : esMappingProperties) {
            if (StringUtils.isBlank(esMappingProperty.getMappingField())) {
                continue;
            }
            // Only top-level properties count here; a nested child mapped to "id" does not stop
            // "id" being appended.
            if ("id".equals(esMappingProperty.getMappingField())) {
                hasIdField = true;
            }
            resStrBuilder.append(esMappingProperty.getMappingField())
                    .append(",");
            if (esMappingProperty.getDataType().equals(EsDataType.NESTED)) {
                for (EsMappingProperty esNestMappingProperty : esMappingProperty.getNests()) {
                    if (StringUtils.isBlank(esNestMappingProperty.getMappingField())) {
                        continue;
                    }
                    resStrBuilder.append(esNestMappingProperty.getMappingField())
                            .append(",");
                }
            }
        }
        // Appending "id" when it is missing means the builder always ends with a comma, which the
        // next line removes, e.g. "number" and "name" give "number,name,id".
        if (!hasIdField) {
            resStrBuilder.append("id,");
        }
        resStrBuilder.delete(resStrBuilder.length() - 1, resStrBuilder.length());
        return resStrBuilder.toString();
    }

    /**
     * 负责生成Java层的aggregation builder
     *
     * @return
     */
    public List<AggregationBuilder> getAggregationBuilders() {
        // Follows the order of the aggregation entries and takes each handler by aggregation id.
        // An entry is skipped if it has no aggregation, if no handler was built for it (such as
        // another index entity or a failed class), or if its handler returns a null builder.
        List<AggregationBuilder> res = new ArrayList<>();

        DynamicObjectCollection aggEntryCol = this.dyn.getDynamicObjectCollection("aggentry");
        for (DynamicObject aggEntry : aggEntryCol) {
            DynamicObject esAggDyn = aggEntry.getDynamicObject("esaggregation");
            if (esAggDyn != null) {
                EsAggHandler esAggHandler = this.getAggDynIdHandlerCacheMap().get(esAggDyn.getLong("id"));
                if (esAggHandler != null) {
                    AggregationBuilder subAgg = esAggHandler.generateBuilder();
                    if (subAgg != null) {
                        res.add(subAgg);
                    }
                }
            }
        }
        log.info("kd.scm.pmm.domain.model.esconfig.PmmEsConfig.getAggregationBuilders.res:" + res.toString());
        return res;
    }

    private void initAggHandlerCacheMap() {
        // Unlike the converter map, this loads every aggregation record for this config's index
        // entity, not only those referenced by the entries.
        this.aggDynIdHandlerCacheMap = new LinkedHashMap<>();
        this.typeNameAggHanlderCacheMap = new LinkedHashMap<>();
        // A blank "pbd_esaggregation" object is created only to obtain its entity type for the
        // cache query.
        Map<Object, DynamicObject> aggDynsMap = BusinessDataServiceHelper.loadFromCache(
                BusinessDataServiceHelper.newDynamicObject("pbd_esaggregation").getDynamicObjectType(),
                new QFilter[]{
                        new QFilter("indexentity.number", "in", getIndexEntityNumber())
                }
        );
        for (DynamicObject subAggDyn : aggDynsMap.values()) {
            DynamicObject esSubAggTypeDyn = subAggDyn.getDynamicObject("esaggtype");
            if (esSubAggTypeDyn != null) {
                String aggTypeHandler = esSubAggTypeDyn.getString("aggtypehandler");
                if (kd.bos.util.StringUtils.isNotEmpty(aggTypeHandler)) {
                    try {
                        // The handler class named on the aggregation type must have a constructor
                        // taking (DynamicObject, EsConfig). It gets the aggregation record and
                        // this config.
                        EsAggHandler esAggHandler = (EsAggHandler) ReflectionUtils.accessibleConstructor(Class.forName(aggTypeHandler), DynamicObject.class, EsConfig.class)
                                .newInstance(subAggDyn, this);
                        this.aggDynIdHandlerCacheMap.put(subAggDyn.getLong("id"), esAggHandler);
                        this.typeNameAggHanlderCacheMap.put(esSubAggTypeDyn.getString("number"), esAggHandler);
                    } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                        // A reflection failure is only logged. That aggregation is left out of
                        // both maps, and the others are still built.
                        log.warn(ExceptionUtil.getStackTrace(e));
                    }
                }
            }
        }
        log.info("kd.scm.pbd.domain.model.esconfig.EsConfig.initAggHandlerCacheMap.aggDynIdHandlerCacheMap:" + this.aggDynIdHandlerCacheMap);
        log.info("kd.scm.pbd.domain.model.esconfig.EsConfig.initAggHandlerCacheMap.typeNameAggHanlderCacheMap:" + this.typeNameAggHanlderCacheMap);
    }

    /**
     * Returns the display value of a combo.
     *
     * @param value enum key
     * @return enum name(show locale value)
     */
    public String getComboName(String mappingField, String value) {
        // Captions are cached per mapping field. A path with one dot, e.g. "material.status",
        // looks up the first part as a basedata field of the index entity and the second part on
        // the referenced base entity. Any other path is looked up directly on the index entity. An
        // unknown value gives null.
        Map<String, String> comboMap = fieldKeyToEnumMap.get(mappingField);

        // An empty cached map counts as missing, so fields that are not combos, or unresolved
        // fields, rebuild on every call.
        if (ObjectUtils.isEmpty(comboMap)) {
            comboMap = new HashMap<>();
            Field<?> field = null;
            EntityMetadata entityMetadata = getEntityMetaData(this.getIndexEntityNumber());
            if (mappingField.split("\\.").length == 2) {
                Field<?> basField = entityMetadata.getFieldByKey(mappingField.split("\\.")[0]);
                if (basField instanceof BasedataField) {
                    String baseEntityId = ((BasedataField) basField).getBaseEntityId();
                    EntityMetadata basEntityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(baseEntityId, MetaCategory.Entity);
                    field = basEntityMetadata.getFieldByKey(mappingField.split("\\.")[1]);
                }
            } else {
                field = entityMetadata.getFieldByKey(mappingField);
            }
            // Only combo fields fill the map, with item value as key and caption in the current
            // locale as value.
            if (field instanceof ComboField) {
                List<ComboItem> items = ((ComboField) field).getItems();
                for (ComboItem comboItem : items) {
                    comboMap.put(comboItem.getValue(), comboItem.getCaption().getLocaleValue());
                }
            }
            fieldKeyToEnumMap.put(mappingField, comboMap);
        }
        return comboMap.get(value);
    }

    private static EntityMetadata getEntityMetaData(String entityId) {
        // Resolves the entity number to its metadata id, then reads the runtime entity metadata.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);
    }

}
