package kd.scm.common.enums;

/**
 * Bill status as stored in the status field.
 */
public enum BillStatusEnum {
    /**
     * Value "C" is what the status field holds for an audited bill.
     */
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
