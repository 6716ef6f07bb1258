/*
 * Runs as the operation's transaction begins. For each selected entity it builds an EsConfig from
 * the entity id and picks the EsConfigService for that config's region. It then either initializes
 * the index or deletes it.
 */
package kd.scm.pbd.domain.model.esconfig.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * @Description 索引配置操作：initmapping 初始化索引，delindex 删除索引
 */
public class PbdEsConfigIndexOpPlugin extends AbstractOperationServicePlugIn {

    private static final String INITMAPPING = "initmapping";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            EsConfig esConfig = new EsConfig(dataEntity.getLong("id"));
            EsConfigService esConfigService = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion());
            // Any operation key other than initmapping deletes the index, not only delindex.
            if (INITMAPPING.equals(e.getOperationKey())) {
                esConfigService.initIndex(esConfig);
            } else {
                esConfigService.delIndex(esConfig);
            }
        }
    }
}
