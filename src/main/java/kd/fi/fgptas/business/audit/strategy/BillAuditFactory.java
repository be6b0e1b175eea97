/*
 * Picks the audit strategy for an attachment type key and falls back to the shared NullBillAudit
 * for other keys; a null key throws NullPointerException from the switch.
 */
package kd.fi.fgptas.business.audit.strategy;

/**
 * 按附件类型创建审核策略：1制度条文（RAG），2票据OCR
 */
public class BillAuditFactory {

    public static AbsBillAudit newBillAudit(String type) {
        switch (type) {
            case "1":
                return new RagBillAudit();
            case "2":
                return new OcrBillAudit();
            default:
                return AbsBillAudit.NullBillAudit;
        }
    }
}
