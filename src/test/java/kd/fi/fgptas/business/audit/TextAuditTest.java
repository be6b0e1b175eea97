/*
 * Tests the text path of the bill audit. Text attachments are loaded into a gai_repo_info
 * knowledge base that the audit's gairepo points to, and after embedding the RAG step writes a
 * summary to output_tag. The synchronous call returns while the audit is still
 * EMBEDDING_PROCESSING, so the tests wait with Fixtures.await before checking the final
 * runtimestatus. Other tests cover rebuilding or deleting the base, a config without a text file
 * type, how PDFs are split between the base and OCR, and the boolean result of
 * FGPTASAuditHelper.gptAudit.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import org.junit.jupiter.api.Test;

class TextAuditTest {

    private static String status(DynamicObject audit) {
        return audit.getString("runtimestatus");
    }

    @Test
    void textAttachmentsAreSummarisedOnceTheirKnowledgeBaseIsReady() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject bill = Fixtures.bill(entity, Fixtures.text("policy.txt", "Meals are covered up to 300 a day."),
                Fixtures.text("trip.json", "{\"city\":\"Shanghai\"}"));

        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 60);

        DynamicObject audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        // The audit copies billno from the bill and element from the config; "reason and amount"
        // is the element that the summary is asked about.
        assertEquals(bill.getString("billno"), audit.getString("billno"));
        assertEquals("reason and amount", audit.getString("element"));
        // Right after the synchronous call the status is still a running one, yet both text files
        // are already entries of the base.
        assertEquals(FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey(), status(audit));
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(audit.getLong("gairepo.id"), "gai_repo_info");
        assertEquals(2, repo.getDynamicObjectCollection("fileentry").size());

        // The test waits until the status leaves the running set, then expects SUCCESS with the
        // element and the text of both files in the summary.
        audit = Fixtures.await(entity, bill.getPkValue(), a -> !FGPTASAuditStatus.isRunning(FGPTASAuditStatus.keyOf(status(a))));
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), status(audit));
        assertTrue(audit.getString("output_tag").contains("Summary of [reason and amount]"));
        assertTrue(audit.getString("output_tag").contains("Meals are covered up to 300 a day."));
        assertTrue(audit.getString("output_tag").contains("Shanghai"));
    }

    @Test
    void removedTextFilesChangedIndexMethodAndMissingElements() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject bill = Fixtures.bill(entity, Fixtures.text("policy.txt", "Taxis are covered."));
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 60);
        DynamicObject audit = Fixtures.await(entity, bill.getPkValue(), a -> FGPTASAuditStatus.SUCCESS.getKey().equals(status(a)));
        long firstRepo = audit.getLong("gairepo.id");

        // a new index method rebuilds the base
        DynamicObject config = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", entity).toArray());
        // Switching index_method to "2" makes the next run create a new base and delete the old
        // gai_repo_info record.
        config.set("index_method", "2");
        SaveServiceHelper.save(new DynamicObject[]{config});
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 60);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertNotEquals(firstRepo, audit.getLong("gairepo.id"));
        assertFalse(QueryServiceHelper.exists("gai_repo_info", new QFilter("id", "=", firstRepo).toArray()));
        audit = Fixtures.await(entity, bill.getPkValue(), a -> FGPTASAuditStatus.SUCCESS.getKey().equals(status(a)));
        long secondRepo = audit.getLong("gairepo.id");

        // text files removed: no attachment, base deleted
        DeleteServiceHelper.delete("bos_attachment", new QFilter("interid", "=", bill.getPkValue()).toArray());
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 60);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(FGPTASAuditStatus.NO_ATTACHMENT.getKey(), status(audit));
        assertNull(audit.get("gairepo"));
        assertFalse(QueryServiceHelper.exists("gai_repo_info", new QFilter("id", "=", secondRepo).toArray()));

        // no text element configured
        String other = Fixtures.newEntity();
        config = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", other).toArray());
        // Dropping the entryentity rows whose filetype type is "1" is how this test removes the
        // text element; the run then ends with FGPTAS_CONFIG_ERROR.
        config.getDynamicObjectCollection("entryentity").removeIf(e -> "1".equals(e.getString("filetype.type")));
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject otherBill = Fixtures.bill(other, Fixtures.text("policy.txt", "Hotels are covered."));
        BillAuditHelper.gptCallSync(other, otherBill.getPkValue(), false, false, 60);
        assertEquals(FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey(), status(BillAuditHelper.findBillAudit(other, otherBill.getPkValue())));
    }

    @Test
    void pdfPagesDecideTextOrImage() throws Exception {
        String entity = Fixtures.newEntity();
        // rules.pdf is given three pages and invoice.pdf one. The three-page file becomes the only
        // base entry, and the one-page file becomes the only OCR row.
        DynamicObject bill = Fixtures.bill(entity, Fixtures.pdf("rules.pdf", "one", "two", "three"),
                Fixtures.pdf("invoice.pdf", "INVOICE 12345"));
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 60);

        DynamicObject audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(audit.getLong("gairepo.id"), "gai_repo_info");
        assertEquals("rules.pdf", repo.getDynamicObjectCollection("fileentry").get(0).getString("filename"));
        assertEquals(1, repo.getDynamicObjectCollection("fileentry").size());
        assertEquals(1, audit.getDynamicObjectCollection("ocrentry").size());
        assertEquals("invoice.pdf", audit.getDynamicObjectCollection("ocrentry").get(0).getString("attachname"));

        // every pdf read to count its pages is closed again
        Fixtures.await(entity, bill.getPkValue(), a -> FGPTASAuditStatus.SUCCESS.getKey().equals(status(a)));
        // Lists this JVM's open file descriptors under the Linux /proc/self/fd and fails if any of
        // them still links to a .pdf. Links that cannot be read count as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(".pdf");
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    void deprecatedGptAuditTellsWhetherEveryStageSucceeded() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject pending = Fixtures.bill(entity, Fixtures.text("policy.txt", "Visa fees are covered."));
        // The deprecated helper works on the single bill set by setBillPK, and gptAudit returns
        // false while that text bill is still pending.
        FGPTASAuditHelper helper = new FGPTASAuditHelper(entity, false);
        helper.setBillPK(pending.getPkValue());
        assertFalse(helper.gptAudit(false));

        DynamicObject imagesOnly = Fixtures.bill(entity, Fixtures.png("visa.png", "VISA FEE 80"));
        helper = new FGPTASAuditHelper(entity, false);
        helper.setBillPK(imagesOnly.getPkValue());
        // A bill with only images finishes within the call, so gptAudit returns true and OCR is
        // SUCCESS.
        assertTrue(helper.gptAudit(false));
        assertEquals(OcrStatus.SUCCESS.getKey(), BillAuditHelper.findBillAudit(entity, imagesOnly.getPkValue()).getString("ocr_status"));
    }
}
