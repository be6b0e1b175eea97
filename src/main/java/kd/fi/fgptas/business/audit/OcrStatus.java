/*
 * Maps the stored ocr_status key to its constant and decides when image recognition counts as
 * ended.
 */
package kd.fi.fgptas.business.audit;

import kd.fi.fgptas.business.audit.error.AuditErrorCode;

/**
 * 图片识别（OCR）状态，存放于fgptas_billaudit.ocr_status
 */
public enum OcrStatus {
    NEW("0"),
    RUNNING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String key;

    OcrStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return 未知的key返回null
     */
    public static OcrStatus keyOf(String key) {
        for (OcrStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 成功，或因没有图片附件而失败，视为结束
     */
    public static boolean isFinished(OcrStatus status, String ocrError) {
        // Since && binds tighter than ||, this reads as SUCCESS, or FAIL whose error text contains
        // the NO_ATTACHMENT code. A plain FAIL, NEW, RUNNING or null status is not finished.
        return status == SUCCESS
                || status == FAIL && ocrError != null && ocrError.contains(AuditErrorCode.NO_ATTACHMENT.getCode());
    }
}
