/*
 * Field-value link parameter holding the origin and target bill field keys, both null until set
 * and stored without checks. Not being a BillBotpRelationParam, a configured parameter class of
 * this type leads assembleTrackerList to its field-value branch.
 */
package kd.scm.common.helper.businesstracking.domain;

/**
 * description: 字段联查参数，按源单字段与目标单字段的值联查
 */
public class BillLinkRelationParam extends BillRelationParam {
    /**
     * 源单字段key
     */
    private String originLinkFiledKey;
    /**
     * 目标单字段key
     */
    private String targetLinkFiledKey;

    public String getOriginLinkFiledKey() {
        return originLinkFiledKey;
    }

    public void setOriginLinkFiledKey(String originLinkFiledKey) {
        this.originLinkFiledKey = originLinkFiledKey;
    }

    public String getTargetLinkFiledKey() {
        return targetLinkFiledKey;
    }

    public void setTargetLinkFiledKey(String targetLinkFiledKey) {
        this.targetLinkFiledKey = targetLinkFiledKey;
    }
}
