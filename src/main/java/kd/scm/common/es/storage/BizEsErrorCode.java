package kd.scm.common.es.storage;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the search storage.
 */
public class BizEsErrorCode {

    /**
     * {0} is filled with the message passed when the exception is thrown.
     */
    public static final ErrorCode esException = new ErrorCode("bos.es.exception", "{0}");
}
