/*
 * Declares one step that turns an EsConfig into the mapping properties of its index.
 */
package kd.scm.pbd.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

public interface EsMappingIndexsBuilderService {

    List<EsMappingProperty> build(EsConfig esConfig);

}
