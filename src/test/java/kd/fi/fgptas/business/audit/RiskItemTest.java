/*
 * Checks the risk-item stage of the bill audit. Items in the riskentry of the entity's
 * fgptas_auditconfig are copied into the audit's riskentry, and each item is answered by a prompt
 * call once OCR and the RAG summary have ended. The config helper loads the config by entity.
 * addItem appends a row to it only in memory, so each caller saves the config itself. The tests
 * cover a disabled item, an item that names a missing field, an unchanged rerun, and a forced
 * rerun with a deleted prompt.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import org.junit.jupiter.api.Test;

class RiskItemTest {

    private static DynamicObject config(String entity) {
        return BusinessDataServiceHelper.loadSingle("fgptas_auditconfig", new QFilter("entityobject", "=", entity).toArray());
    }

    /**
     * item_rule is built from the name, so "disabled item" gets "disabled item rule". multi_field
     * takes a comma-separated list of bill field names.
     */
    private static DynamicObject addItem(DynamicObject config, int seq, boolean enable, String name, String fields) {
        DynamicObject item = config.getDynamicObjectCollection("riskentry").addNew();
        item.set("seq", seq);
        item.set("item_enable", enable);
        item.set("item_name", name);
        item.set("multi_field", fields);
        item.set("item_rule", name + " rule");
        return item;
    }

    @Test
    void riskItemsAreAnsweredOnceOcrAndRagHaveEnded() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject config = config(entity);
        // This disabled item is added at seq 0. The assertions expect it to be left out, so only
        // the item the entity already had, "amount within policy", remains.
        addItem(config, 0, false, "disabled item", "billno");
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject bill = Fixtures.bill(entity, Fixtures.text("policy.txt", "Flights need approval."),
                Fixtures.png("ticket.png", "FLIGHT TICKET 900"));

        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        // A text attachment makes RAG finish later, so the test waits until riskStatus gives a
        // non-null result before it reads the items.
        DynamicObject audit = Fixtures.await(entity, bill.getPkValue(), a -> BillAuditHelper.riskStatus(a) != null);

        DynamicObjectCollection items = audit.getDynamicObjectCollection("riskentry");
        assertEquals(1, items.size());
        assertEquals("amount within policy", items.get(0).getString("item_name"));
        assertEquals("1", items.get(0).getString("riskstatus"));
        String response = items.get(0).getString("riskresponse_tag");
        // The reply starts with the item's rule, then the chosen bill fields as name:value lines
        // (billno, amount 5000, applier), then the RAG summary. The OCR text of the ticket also
        // appears in it.
        assertTrue(response.startsWith("Rule amount must be covered by the policy checked on billno:" + bill.getString("billno")
                + "\namount:5000\napplier:Li Si with Summary of [reason and amount]: Flights need approval."), response);
        assertTrue(response.contains("FLIGHT TICKET 900"), response);
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), audit.getString("runtimestatus"));
        // With its single item at "1", riskStatus gives true; the forced run below shows that a
        // "0" item gives false.
        assertTrue(BillAuditHelper.riskStatus(audit));
    }

    @Test
    void missingFieldFailureForcedAndUnchangedRuns() throws Exception {
        String entity = Fixtures.newEntity();
        DynamicObject config = config(entity);
        // The new item comes at seq 2, after the existing item, and names nosuchfield, which the
        // bill lacks.
        addItem(config, 2, true, "missing field", "billno,nosuchfield");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // images only: RAG ends at once with NO_ATTACHMENT, so the items are answered in the same run
        DynamicObject bill = Fixtures.bill(entity, Fixtures.png("ticket.png", "TRAIN TICKET 120"));

        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        DynamicObjectCollection items = BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getDynamicObjectCollection("riskentry");
        assertEquals("1", items.get(0).getString("riskstatus"));
        assertNull(items.get(1).getString("riskstatus"));
        assertNull(items.get(1).getString("riskresponse_tag"));
        String answered = items.get(0).getString("riskresponse_tag");

        // unchanged re-run: the answered item is not asked again
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle(config.getDynamicObject("prompt_risk").getPkValue(), "gai_prompt");
        // Changing the risk prompt's template would change any new answer, so an identical reply
        // afterwards shows that the answered item was not asked again.
        prompt.set("template", "changed ${input}");
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), false, false, 120);
        items = BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getDynamicObjectCollection("riskentry");
        assertEquals(answered, items.get(0).getString("riskresponse_tag"));

        // forced: the items are laid anew from the config, and a failed call records "0" with the reply
        config = config(entity);
        // The missing-field item is dropped from the config before the forced run, and the audit's
        // items then follow the config and are left as a single row.
        config.getDynamicObjectCollection("riskentry").removeIf(i -> "missing field".equals(i.getString("item_name")));
        SaveServiceHelper.save(new DynamicObject[]{config});
        // Deleting the risk prompt makes the forced call fail; the recorded reply holds errCode
        // 404, and riskStatus turns false.
        DeleteServiceHelper.delete("gai_prompt", new QFilter("id", "=", prompt.getPkValue()).toArray());
        BillAuditHelper.gptCallSync(entity, bill.getPkValue(), true, false, 120);
        items = BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getDynamicObjectCollection("riskentry");
        assertEquals(1, items.size());
        assertEquals("0", items.get(0).getString("riskstatus"));
        assertTrue(items.get(0).getString("riskresponse_tag").contains("\"errCode\":\"404\""));
        assertEquals(false, BillAuditHelper.riskStatus(BillAuditHelper.findBillAudit(entity, bill.getPkValue())));
    }
}
