/*
 * Declares a full search that returns an EsResultVo and a suggestion lookup that returns plain
 * strings, both run against the index of an EsConfig.
 */
package kd.scm.pbd.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

public interface EsSearchService {

    EsResultVo search(EsSearchParam param, EsConfig esConfig);

    List<String> suggest(EsSuggestParam param, EsConfig esConfig);
}
