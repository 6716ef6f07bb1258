/*
 * Builds the index mapping by returning whatever EsConfig.getEsMappingPropertys yields, adding no
 * logic of its own; the factory registers this instance under "pur".
 */
package kd.scm.pbd.domain.service.impl;

import java.util.List;

import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsMappingIndexsBuilderService;

public class DefaultEsMappingIndexBuilderServiceImpl implements EsMappingIndexsBuilderService {

    @Override
    public List<EsMappingProperty> build(EsConfig esConfig) {
        return esConfig.getEsMappingPropertys();
    }
}
