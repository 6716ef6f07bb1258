/*
 * Declares the operations on the search index that an EsConfig describes: creating it, reading its
 * mapping, deleting it, reading and changing its settings, and writing or removing its documents,
 * either all at once, by business keys, by batch values or by a filter query. Full syncs, keyed
 * syncs and updates report back through an EsSyncResult.
 */
package kd.scm.pbd.domain.service;

import java.util.List;
import java.util.Map;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

public interface EsConfigService {

    void initIndex(EsConfig esConfig);

    Map<String, Object> getIndexMapping(EsConfig esConfig);

    void delIndex(EsConfig esConfig);

    EsSyncResult dataSync(EsConfig esConfig);

    EsSyncResult dataSyncByBusinessKeys(EsConfig esConfig, List<String> businessKeys);

    void delDataByBusinessKeys(EsConfig esConfig, List<String> businessKeys);

    EsSyncResult dataUpdate(EsConfig esConfig);

    Object getIndexSetting(EsConfig esConfig);

    void updateIndexSetting(EsConfig esConfig, Map<String, Object> settingMap);

    void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> updateValues);

    /**
     * The filter fields pick the documents to change and the value array supplies the properties
     * written into them.
     */
    void updateByQuery(EsConfig esConfig, List<EsFilterField> filterFields, EsPropertyValue[] values);
}
