/*
 * Pins down the string keys and stage predicates of the audit status enums and the audit error
 * codes, with no storage or service involved. keyOf returns null for an unknown key and for null.
 * FGPTASAuditStatus.isRunning and isFinished are exact opposites for every constant.
 * OcrStatus.isFinished depends on the error text as well as on the status.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import org.junit.jupiter.api.Test;

class StatusKeysTest {

    @Test
    void auditStatusKeysAndStages() {
        assertEquals(FGPTASAuditStatus.PRICACY_ERROR, FGPTASAuditStatus.keyOf("8"));
        assertNull(FGPTASAuditStatus.keyOf("9"));
        assertNull(FGPTASAuditStatus.keyOf(null));
        // Only NEW, EMBEDDING_PROCESSING and GPT_AUDIT_PROCESSING count as running, every other
        // constant counts as finished, and isFinished(null) is false.
        for (FGPTASAuditStatus status : FGPTASAuditStatus.values()) {
            boolean running = status == FGPTASAuditStatus.NEW || status == FGPTASAuditStatus.EMBEDDING_PROCESSING
                    || status == FGPTASAuditStatus.GPT_AUDIT_PROCESSING;
            assertEquals(running, FGPTASAuditStatus.isRunning(status), status.name());
            assertEquals(!running, FGPTASAuditStatus.isFinished(status), status.name());
        }
        assertFalse(FGPTASAuditStatus.isFinished(null));
        assertEquals(GaiRepoStatus.SUCCESS, GaiRepoStatus.keyOf("2"));
        // The text "null" is not treated as a null key.
        assertNull(GaiRepoStatus.keyOf("null"));
    }

    @Test
    void ocrFailureIsFinishedOnlyForWantOfImages() {
        assertEquals(OcrStatus.FAIL, OcrStatus.keyOf("3"));
        assertNull(OcrStatus.keyOf("4"));
        assertTrue(OcrStatus.isFinished(OcrStatus.SUCCESS, null));
        // FAIL counts as finished only when the error text contains the NO_ATTACHMENT code, bare
        // or inside JSON. Another code or no error leaves it unfinished, and so does RUNNING even
        // with that code.
        assertTrue(OcrStatus.isFinished(OcrStatus.FAIL, "{\"code\":\"" + AuditErrorCode.NO_ATTACHMENT.getCode() + "\"}"));
        assertFalse(OcrStatus.isFinished(OcrStatus.FAIL, AuditErrorCode.NO_OCR_PROMPT.getCode()));
        assertFalse(OcrStatus.isFinished(OcrStatus.FAIL, null));
        assertFalse(OcrStatus.isFinished(OcrStatus.RUNNING, AuditErrorCode.NO_ATTACHMENT.getCode()));
        assertTrue(BaiduOcrResultStatus.RETRY_OCR.containsAll(Arrays.asList("0", "1")));
        assertFalse(BaiduOcrResultStatus.RETRY_OCR.contains("10"));
    }

    @Test
    void errorCodesAreDistinctAndNoneHoldsAnother() {
        List<ErrorCode> codes = Arrays.asList(AuditErrorCode.CONFIG_ERROR, AuditErrorCode.PRIVACY_ERROR,
                AuditErrorCode.OCCUPIED_OTHER_THREAD, AuditErrorCode.NO_ATTACHMENT, AuditErrorCode.NO_OCR_PROMPT,
                AuditErrorCode.EMBEDDING_NOT_OK, AuditErrorCode.RAG_CALL_NOT_OK, AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("x"));
        for (ErrorCode a : codes) {
            for (ErrorCode b : codes) {
                // Stored errors are checked with contains throughout these tests, so no code may
                // be a substring of another, or one error would be read as the other.
                assertTrue(a == b || !a.getCode().contains(b.getCode()), a + " holds " + b);
            }
        }
        assertTrue(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("disk full").getMessage().contains("disk full"));
    }
}
