package kd.scm.common.helper.businesstracking.domain;

/**
 * description: 联查配置的单据关联参数，由联查方式（pbd_definelink）的参数类型类从配置JSON读出
 */
public abstract class BillRelationParam {
}
