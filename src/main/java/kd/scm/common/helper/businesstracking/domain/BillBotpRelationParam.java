package kd.scm.common.helper.businesstracking.domain;

/**
 * description: BOTP联查参数，按单据转换关系联查
 */
public class BillBotpRelationParam extends BillRelationParam {
}
