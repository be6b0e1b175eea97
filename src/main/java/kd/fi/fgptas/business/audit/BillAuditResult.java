/*
 * Carries the outcome of one bill audit: success and changed flags, an optional error code and
 * exception, and the trace id of the request that created it. The static factories build ready
 * success or error results, and setError keeps success in step with whether an error is present.
 */
package kd.fi.fgptas.business.audit;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;

public class BillAuditResult {
    private boolean success;
    private boolean changed;
    private ErrorCode error;
    private Throwable exception;

    private String traceId;

    /**
     * Captures the current request's trace id when a request context exists; otherwise traceId
     * stays null until it is set.
     */
    public BillAuditResult() {
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null) {
            this.traceId = requestContext.getTraceId();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public ErrorCode getError() {
        return error;
    }

    /**
     * A null code clears the error and marks success. Any other code is stored as a new ErrorCode
     * with the same code and message, and marks failure.
     */
    public void setError(ErrorCode errorCode) {
        if (errorCode == null) {
            this.success = true;
            this.error = null;
        } else {
            this.success = false;
            //复制一份错误码
            this.error = new ErrorCode(errorCode.getCode(), errorCode.getMessage());
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Clears only the error and leaves success as it is, so a failed result stays failed.
     */
    public void removeErrorCode() {
        this.error = null;
    }

    public static BillAuditResult toError(ErrorCode errorCode) {
        BillAuditResult billAuditResult = new BillAuditResult();
        billAuditResult.setError(errorCode);
        return billAuditResult;
    }

    /**
     * Sets success directly, leaving error null.
     */
    public static BillAuditResult toSuccess() {
        BillAuditResult billAuditResult = new BillAuditResult();
        billAuditResult.setSuccess(true);
        return billAuditResult;
    }

    @Override
    public String toString() {
        return "BillAuditResult{" +
                "success=" + success +
                ", changed=" + changed +
                ", error=" + error +
                ", exception=" + exception +
                ", traceId=" + traceId +
                '}';
    }
}
