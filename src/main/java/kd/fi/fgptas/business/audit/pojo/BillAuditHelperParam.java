/*
 * Carries the options of one audit run in a chained style: each setter stores its value and
 * returns this, so a caller can link calls as RagWaiting does. The getters hand these values on to
 * the audit. A field that is never set keeps its Java default: false for the flags, 0 for the
 * timeout and null for the ids and the trace id.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 智审帮助类参数
 */
public class BillAuditHelperParam {
    private String entityNumber;
    private Object entityId;
    private boolean forceAll;
    private boolean forceRisk;
    private boolean useFgptasUser;
    private int waitTimeoutSeconds;
    private String traceId;

    public BillAuditHelperParam entityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public BillAuditHelperParam entityId(Object entityId) {
        this.entityId = entityId;
        return this;
    }

    public BillAuditHelperParam forceAll(boolean forceAll) {
        this.forceAll = forceAll;
        return this;
    }

    public BillAuditHelperParam forceRisk(boolean forceRisk) {
        this.forceRisk = forceRisk;
        return this;
    }

    public BillAuditHelperParam useFgptasUser(boolean useFgptasUser) {
        this.useFgptasUser = useFgptasUser;
        return this;
    }

    public BillAuditHelperParam waitTimeoutSeconds(int waitTimeoutSeconds) {
        this.waitTimeoutSeconds = waitTimeoutSeconds;
        return this;
    }

    public BillAuditHelperParam traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getEntityId() {
        return entityId;
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public boolean isForceRisk() {
        return forceRisk;
    }

    public boolean isUseFgptasUser() {
        return useFgptasUser;
    }

    public int getWaitTimeoutSeconds() {
        return waitTimeoutSeconds;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        // Used for log output; it prints every field, with unset ones shown as null.
        return "BillAuditHelperParam{" +
                "entityNumber=" + entityNumber +
                ", entityId=" + entityId +
                ", forceAll=" + forceAll +
                ", forceRisk=" + forceRisk +
                ", useFgptasUser=" + useFgptasUser +
                ", waitTimeoutSeconds=" + waitTimeoutSeconds +
                ", traceId=" + traceId +
                '}';
    }
}
