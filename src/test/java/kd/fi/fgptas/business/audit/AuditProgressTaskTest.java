/*
 * Drives AuditProgressTaskV2 on page threads started through Example.runPageTask and checks how
 * each task ends and what it leaves in the audit record. The first test follows a bill with a text
 * attachment and an image attachment to a finished audit. The second starts five tasks for
 * different cases and joins them. It checks last the task on a plain page showing a stuck audit,
 * which ends only when its page is closed.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import org.junit.jupiter.api.Test;
import stubs.Example;

class AuditProgressTaskTest {

    /** Opens the bill's page and starts its progress task; returns the task's thread. */
    private static Thread startTask(String pageId, String entity, DynamicObject bill) {
        return Example.runPageTask(new AuditProgressTaskV2(pageId, (Long) bill.getPkValue(), entity));
    }

    private static void assertEnded(String pageId) {
        // An ended task leaves TASK_RUNNING as "false" and removes the source page and trace id
        // entries from the page cache.
        IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
        assertEquals("false", cache.get(AuditProgressTaskV2.TASK_RUNNING));
        assertNull(cache.get(AuditProgressTaskV2.CACHE_SOURCE_PAGE));
        assertNull(cache.get(AuditProgressTaskV2.CACHE_TRACE_ID));
    }

    private static void setRiskFields(String entity, String fields) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", entity).toArray());
        // Only the first risk item is changed, which is the one whose status and response the
        // tests assert.
        config.getDynamicObjectCollection("riskentry").get(0).set("multi_field", fields);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    @Test
    void theTaskFollowsTheAuditToItsEnd() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject bill = Fixtures.bill(entity, Fixtures.text("policy.txt", "Parking is covered."), Fixtures.png("p.png", "PARKING 30"));
        String pageId = Example.openPage(null, false);

        Thread task = startTask(pageId, entity, bill);
        // Waits at most 90 s, so the assertions below fail instead of hanging if the task is still
        // going.
        task.join(90000);

        assertFalse(task.isAlive());
        assertEnded(pageId);
        DynamicObject audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), audit.getString("runtimestatus"));
        assertEquals(OcrStatus.SUCCESS.getKey(), audit.getString("ocr_status"));
        assertEquals("1", audit.getDynamicObjectCollection("riskentry").get(0).getString("riskstatus"));
    }

    @Test
    void forcedNoAuditPageClosedPageNoConfigAndTraceId() throws Exception {
        // forced from the cache: the answered risk item is asked again
        String forcedEntity = Fixtures.newEntity();
        DynamicObject forcedBill = Fixtures.bill(forcedEntity, Fixtures.png("f.png", "FORCED 1"));
        // A first synchronous run, of up to 120 s, answers the risk item before its prompt
        // template changes. The later task must therefore ask again to get the new text.
        BillAuditHelper.gptCallSync(forcedEntity, forcedBill.getPkValue(), false, false, 120);
        DynamicObject config = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", forcedEntity).toArray());
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle(config.getDynamicObject("prompt_risk").getPkValue(), "gai_prompt");
        prompt.set("template", "asked again");
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        // Only this page is opened with true as the second argument; the task reads forced from
        // this page.
        Thread forced = startTask(Example.openPage(null, true), forcedEntity, forcedBill);

        // a risk item that can't be answered keeps the audit running: from the no-audit page the task ends anyway
        String stuckEntity = Fixtures.newEntity();
        setRiskFields(stuckEntity, "nosuchfield");
        DynamicObject stuckBill = Fixtures.bill(stuckEntity, Fixtures.png("s.png", "STUCK 2"));
        String noAuditPage = Example.openPage("fgptas_no_audit_show", false);
        // The same stuck bill gets two tasks. The one on the no-audit page must end while the
        // audit stays running; the one on a plain page must not end.
        Thread fromNoAuditPage = startTask(noAuditPage, stuckEntity, stuckBill);
        String closedPage = Example.openPage(null, false);
        Thread closed = startTask(closedPage, stuckEntity, stuckBill);

        // no config matches: ends at the first look
        DynamicObject noConfigBill = Fixtures.bill("bill_without_config");
        String noConfigPage = Example.openPage(null, false);
        Thread noConfig = startTask(noConfigPage, "bill_without_config", noConfigBill);

        // no files: the retry record is written under the page's trace id
        String emptyEntity = Fixtures.newEntity();
        DynamicObject emptyBill = Fixtures.bill(emptyEntity);
        String emptyPage = Example.openPage(null, false);
        // Read before the task starts, because an ended task removes this cache entry.
        String traceId = SessionManager.getCurrent().getPageCache(emptyPage).get(AuditProgressTaskV2.CACHE_TRACE_ID);
        Thread empty = startTask(emptyPage, emptyEntity, emptyBill);

        // closed is left out of this loop because it should still be alive after the others end.
        for (Thread t : new Thread[]{forced, fromNoAuditPage, noConfig, empty}) {
            t.join(60000);
            assertFalse(t.isAlive());
        }
        assertTrue(closed.isAlive());
        // Closing its page is what lets that task end, within 15 s.
        SessionManager.getCurrent().closeView(closedPage);
        closed.join(15000);
        assertFalse(closed.isAlive());

        // The new template text in the first risk item shows the forced run asked it again.
        assertEquals("asked again", BillAuditHelper.findBillAudit(forcedEntity, forcedBill.getPkValue())
                .getDynamicObjectCollection("riskentry").get(0).getString("riskresponse_tag"));
        assertEnded(noAuditPage);
        assertEnded(noConfigPage);
        assertEnded(emptyPage);
        DynamicObject emptyAudit = BillAuditHelper.findBillAudit(emptyEntity, emptyBill.getPkValue());
        // The retry record in fgptas_billaudit_re, linked by billaudit_pk, carries the trace id
        // the page had.
        assertEquals(traceId, QueryServiceHelper.queryOne("fgptas_billaudit_re", "traceid",
                new QFilter("billaudit_pk", "=", emptyAudit.getPkValue()).toArray()).getString("traceid"));
    }
}
