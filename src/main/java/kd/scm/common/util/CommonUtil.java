package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    /**
     * Throws a KDBizException with the result's message when the operation did not succeed.
     */
    public static void check(OperationResult result) {
        // A null result throws NullPointerException here, not KDBizException.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
