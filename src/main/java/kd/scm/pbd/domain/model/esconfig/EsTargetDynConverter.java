package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;

/**
 * 描述：ES-> Target 动态对象创建
 */
public interface EsTargetDynConverter {

    /**
     * 将ES的结果集转换成DynamicObject
     *
     * @param esResultVo
     * @param esSearParam
     * @return
     */
    DynamicObject convert(EsResultVo esResultVo, EsSearchParam esSearParam);
}
