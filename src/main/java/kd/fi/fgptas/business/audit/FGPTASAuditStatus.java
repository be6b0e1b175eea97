/*
 * Maps the stored runtimestatus key of an attachment audit to its constant and sorts constants
 * into running and finished. An unknown key gives null, which counts as neither.
 */
package kd.fi.fgptas.business.audit;

/**
 * 附件审核（RAG）运行状态，存放于fgptas_billaudit.runtimestatus
 */
public enum FGPTASAuditStatus {
    NEW("0"),
    EMBEDDING_PROCESSING("1"),
    EMBEDDING_ERROR("2"),
    GPT_AUDIT_PROCESSING("3"),
    GPT_ERROR("4"),
    SUCCESS("5"),
    NO_ATTACHMENT("6"),
    FGPTAS_CONFIG_ERROR("7"),
    PRICACY_ERROR("8");

    public final String key;

    FGPTASAuditStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return 未知的key返回null
     */
    public static FGPTASAuditStatus keyOf(String key) {
        // Linear scan over every constant; a null key matches none because equals(null) is false,
        // so null comes back.
        for (FGPTASAuditStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }

    public static boolean isRunning(FGPTASAuditStatus status) {
        return status == NEW || status == EMBEDDING_PROCESSING || status == GPT_AUDIT_PROCESSING;
    }

    public static boolean isFinished(FGPTASAuditStatus status) {
        // Every non-null status outside the three running ones counts as finished, including the
        // error states and NO_ATTACHMENT.
        return status != null && !isRunning(status);
    }
}
