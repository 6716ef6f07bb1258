package kd.scm.pbd.domain.model.esconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a sync: documents written, distinct keys read, and one message per failed page.
 */
public class EsSyncResult {

    private int successCount;
    private int total;
    private final List<String> errorInfos = new ArrayList<>();

    /**
     * Adds to a running count, whereas setTotal replaces the total.
     */
    public void addSuccess(int count) {
        successCount += count;
    }

    public void addErrorInfo(String errorInfo) {
        errorInfos.add(errorInfo);
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the live list, so changes made by callers show here.
     */
    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
