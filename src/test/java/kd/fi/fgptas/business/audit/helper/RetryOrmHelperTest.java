/*
 * Tests how RetryOrmHelper keeps the fgptas_billaudit_re retry table, whose rows are keyed by
 * billaudit_pk and carry a priority count. save adds or raises the row while the audit still needs
 * work and removes it once the audit counts as finished. insert writes a row only when none
 * exists. query returns the lowest-priority rows and raises them. The audit helper signs in and
 * saves bare fgptas_billaudit records with the chosen statuses.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import org.junit.jupiter.api.Test;
import stubs.Example;

class RetryOrmHelperTest {

    private static DynamicObject audit(String ragStatus, String ocrStatus, String ocrError) {
        Example.signIn(Fixtures.USER);
        return Example.save("fgptas_billaudit", "billno", "BX-1", "runtimestatus", ragStatus, "ocr_status", ocrStatus, "ocr_error", ocrError);
    }

    private static Integer priority(DynamicObject audit) {
        DynamicObject row = QueryServiceHelper.queryOne("fgptas_billaudit_re", "priority", new QFilter("billaudit_pk", "=", audit.getPkValue()).toArray());
        // A null priority means the audit has no retry row.
        return row == null ? null : row.getInt("priority");
    }

    @Test
    void aFailedAuditIsRetriedUntilItSucceeds() {
        DynamicObject audit = audit(FGPTASAuditStatus.GPT_ERROR.getKey(), OcrStatus.SUCCESS.getKey(), null);
        // Each save of a failed audit raises its priority by one, starting at 1, and a save with
        // SUCCESS removes the row.
        RetryOrmHelper.save(audit);
        assertEquals(1, priority(audit));
        RetryOrmHelper.save(audit);
        assertEquals(2, priority(audit));
        audit.set("runtimestatus", FGPTASAuditStatus.SUCCESS.getKey());
        RetryOrmHelper.save(audit);
        assertNull(priority(audit));
    }

    @Test
    void saveBranches() {
        DynamicObject running = audit(FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey(), OcrStatus.SUCCESS.getKey(), null);
        // A running audit gets a row at priority 0, which is not raised, and the row stores its
        // runtimestatus in billaudit_status.
        RetryOrmHelper.save(running);
        assertEquals(0, priority(running));
        assertEquals(FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey(), QueryServiceHelper.queryOne("fgptas_billaudit_re", "billaudit_status",
                new QFilter("billaudit_pk", "=", running.getPkValue()).toArray()).getString("billaudit_status"));

        DynamicObject noImages = audit(FGPTASAuditStatus.NO_ATTACHMENT.getKey(), OcrStatus.FAIL.getKey(), "{" + AuditErrorCode.NO_ATTACHMENT.getCode() + "}");
        // RAG ended with NO_ATTACHMENT and OCR failed only for want of images, so nothing is left
        // to retry and no row is written.
        RetryOrmHelper.save(noImages);
        assertNull(priority(noImages));

        DynamicObject ocrFailed = audit(FGPTASAuditStatus.SUCCESS.getKey(), OcrStatus.FAIL.getKey(), "{" + AuditErrorCode.NO_OCR_PROMPT.getCode() + "}");
        RetryOrmHelper.save(ocrFailed);
        // OCR failed for another reason, so the audit is queued at 1 even though RAG succeeded;
        // while OCR is still running it is queued at 0 instead.
        assertEquals(1, priority(ocrFailed));

        DynamicObject ocrRunning = audit(FGPTASAuditStatus.SUCCESS.getKey(), OcrStatus.RUNNING.getKey(), null);
        RetryOrmHelper.save(ocrRunning);
        assertEquals(0, priority(ocrRunning));

        DynamicObject riskPending = audit(FGPTASAuditStatus.SUCCESS.getKey(), OcrStatus.SUCCESS.getKey(), null);
        // A risk item without a status keeps an otherwise finished audit queued at 1.
        riskPending.getDynamicObjectCollection("riskentry").addNew().set("item_name", "pending");
        RetryOrmHelper.save(riskPending);
        assertEquals(1, priority(riskPending));

        // insert writes only when no record exists yet
        RetryOrmHelper.insert(riskPending);
        assertEquals(1, priority(riskPending));
        RetryOrmHelper.delete(riskPending.getPkValue());
        RetryOrmHelper.insert(riskPending);
        assertEquals(1, priority(riskPending));
    }

    @Test
    void queryTakesTheLeastRetriedFirstAndRaisesThem() {
        // The retry table is emptied so that query sees only the two rows made here.
        DeleteServiceHelper.delete("fgptas_billaudit_re", null);
        DynamicObject once = audit(FGPTASAuditStatus.GPT_ERROR.getKey(), OcrStatus.SUCCESS.getKey(), null);
        DynamicObject twice = audit(FGPTASAuditStatus.GPT_ERROR.getKey(), OcrStatus.SUCCESS.getKey(), null);
        RetryOrmHelper.save(twice);
        RetryOrmHelper.save(twice);
        RetryOrmHelper.save(once);

        Map<String, Object> params = new HashMap<>();
        params.put("top", 1);
        // With top 1 the lower-priority audit is chosen and raised from 1 to 2, while the other
        // stays at 2.
        assertEquals(Collections.singleton(once.getPkValue()), RetryOrmHelper.query(params));
        assertEquals(2, priority(once));
        assertEquals(2, priority(twice));

        params.put("top", 5);
        params.put("maxPriority", 1);
        // maxPriority 1 excludes both rows, which are now at 2; without it both are returned and
        // raised, so twice goes to 3.
        assertEquals(Collections.emptySet(), RetryOrmHelper.query(params));
        params.remove("maxPriority");
        assertEquals(2, RetryOrmHelper.query(params).size());
        assertEquals(3, priority(twice));
    }
}
