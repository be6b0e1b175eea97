/*
 * Exercises the image (OCR) path of the bill audit end to end. Each test runs
 * BillAuditHelper.gptCallSync, then reads the stored audit back with findBillAudit and checks its
 * ocr_status, ocr_error, ocr_output_tag and ocrentry rows. The first test checks that a PNG and a
 * PDF each get their own row, and that both the combined output and joinOcrResponse list the
 * attachments in row order. The second walks one bill through reruns: unforced, after an
 * attachment is deleted, with a deleted or unset image prompt, and for a bill with only text. The
 * third calls BaiDuRequestHelper directly with a bad secret key.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.strategy.OcrBillAudit;
import org.junit.jupiter.api.Test;
import stubs.Example;

class ImageAuditTest {

    @Test
    void imagesAreRecognisedAndTheirElementsExtracted() throws Exception {
        String entity = Fixtures.newEntity();
        // Two attachments carry different text, so each ocrentry row can be matched to its source
        // by its content.
        DynamicObject bill = Fixtures.bill(entity, Fixtures.png("invoice.png", "INVOICE NO 4711"),
                Fixtures.pdf("receipt.pdf", "RECEIPT TOTAL 250"));

        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);

        DynamicObject audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(OcrStatus.SUCCESS.getKey(), audit.getString("ocr_status"));
        DynamicObjectCollection ocrEntry = audit.getDynamicObjectCollection("ocrentry");
        // There is one row per attachment, in the order the attachments were given: row 0 holds
        // the invoice text and row 1 holds the receipt text.
        assertEquals(2, ocrEntry.size());
        assertEquals("10", ocrEntry.get(0).getString("status"));
        assertEquals("10", ocrEntry.get(1).getString("status"));
        assertTrue(ocrEntry.get(0).getString("ocrresponse_tag").contains("INVOICE NO 4711"));
        assertTrue(ocrEntry.get(1).getString("ocrresponse_tag").contains("RECEIPT TOTAL 250"));
        String output = audit.getString("ocr_output_tag");
        // The combined output names each row's attachment pk after the full-width colon, so both
        // attpk values must appear in it.
        assertTrue(output.contains("attachmentid：" + ocrEntry.get(0).getString("attpk")));
        assertTrue(output.contains("attachmentid：" + ocrEntry.get(1).getString("attpk")));
        // The literal must match character for character: the configured element text, then the
        // numbered per-attachment label, then the raw words JSON for that attachment.
        assertTrue(output.contains("Found invoice中的invoice number in 附件1的信息：[{\"words\":\"INVOICE NO 4711\"}]"));
        assertTrue(output.contains("附件2的信息：[{\"words\":\"RECEIPT TOTAL 250\"}]"));

        // joinOcrResponse rebuilds only the numbered label lines from the stored rows. It numbers
        // them from 1 in row order and joins them with a newline, with no trailing newline.
        String joined = OcrBillAudit.joinOcrResponse(audit);
        assertEquals("附件1的信息：[{\"words\":\"INVOICE NO 4711\"}]\n附件2的信息：[{\"words\":\"RECEIPT TOTAL 250\"}]", joined);
    }

    @Test
    void rerunRemovedAttachmentAndFailures() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject bill = Fixtures.bill(entity, Fixtures.png("a.png", "FIRST PAGE 1"), Fixtures.png("b.png", "SECOND PAGE 2"));
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        DynamicObject audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        // Row 0's raw reply is kept so that, after an unforced rerun, an identical reply shows
        // that no new OCR call was made.
        String firstResponse = audit.getDynamicObjectCollection("ocrentry").get(0).getString("ocrresponse_tag");

        // not forced: nothing goes to OCR again (a new call would carry a new log_id)
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(firstResponse, audit.getDynamicObjectCollection("ocrentry").get(0).getString("ocrresponse_tag"));

        // a removed attachment loses its row
        Object removed = audit.getDynamicObjectCollection("ocrentry").get(0).get("attpk");
        // Deleting the bos_attachment record by id is enough for the next run to drop the matching
        // row, leaving b.png as the only row at index 0.
        DeleteServiceHelper.delete("bos_attachment", new QFilter("id", "=", removed).toArray());
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(1, audit.getDynamicObjectCollection("ocrentry").size());
        assertEquals("b.png", audit.getDynamicObjectCollection("ocrentry").get(0).getString("attachname"));

        // a failed extraction call leaves FAIL with the reply
        DynamicObject config = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", entity).toArray());
        DeleteServiceHelper.delete("gai_prompt", new QFilter("id", "=", config.getDynamicObject("prompt_img").getPkValue()).toArray());
        // The third argument true forces the run, so the images go through the extraction step
        // again and meet the deleted prompt.
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), true, false, 120);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertEquals(OcrStatus.FAIL.getKey(), audit.getString("ocr_status"));
        assertTrue(audit.getString("ocr_error").contains("GaiPromptService.syncCall"));

        // no image prompt chosen in the config
        config.set("prompt_img", null);
        // Clearing prompt_img and saving it changes the recorded error to the NO_OCR_PROMPT code.
        // contains is used because ocr_error holds the code within a longer text.
        SaveServiceHelper.save(new DynamicObject[]{config});
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), true, false, 120);
        audit = BillAuditHelper.findBillAudit(entity, bill.getPkValue());
        assertTrue(audit.getString("ocr_error").contains(AuditErrorCode.NO_OCR_PROMPT.getCode()));

        // no image at all
        DynamicObject textOnly = Fixtures.bill(entity, Fixtures.text("note.txt", "no images here"));
        BillAuditHelper.gptCallSync(entity, textOnly.getPkValue(), false, false, 120);
        audit = BillAuditHelper.findBillAudit(entity, textOnly.getPkValue());
        assertEquals(OcrStatus.FAIL.getKey(), audit.getString("ocr_status"));
        assertTrue(audit.getString("ocr_error").contains(AuditErrorCode.NO_ATTACHMENT.getCode()));
        assertNull(audit.getString("ocr_output_tag"));
    }

    @Test
    void aWrongKeyPairGivesAnErrorReply() throws Exception {
        // Example.attach stores the PNG against a fresh bill, and the returned record's
        // relativeurl is what is passed to getOcr.
        DynamicObject attachment = Example.attach("any_bill", Fixtures.bill(Fixtures.newEntity()), Fixtures.ROOT, Fixtures.png("c.png", "KEY TEST"));
        // The test relies on the secret key being taken from this system property. With a wrong
        // value, isError must report the reply, and the reply is printed as the failure message.
        System.setProperty("fgptas.ocr.baidu.secretkey", "wrong-secret");
        try {
            Map<String, Object> result = BaiDuRequestHelper.getOcr(attachment.getString("relativeurl"), "png");
            assertTrue(BaiDuRequestHelper.isError(result), result.toString());
        } finally {
            System.setProperty("fgptas.ocr.baidu.secretkey", Example.OCR_SECRET_KEY);
        }
        // With the key restored, the same request is no longer an error, which shows that the
        // error came from the key alone.
        assertTrue(!BaiDuRequestHelper.isError(BaiDuRequestHelper.getOcr(attachment.getString("relativeurl"), "png")));
    }
}
