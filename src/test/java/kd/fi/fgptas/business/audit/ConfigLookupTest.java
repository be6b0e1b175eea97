/*
 * Checks how an audit run finds its config and record, the guards that stop a run, and the rules
 * BillAuditHelper applies to risk entries. Bills are made through Example.bill with a chosen
 * amount so config conditions can be told apart. Runs go through FGPTASAuditHelper.process or
 * BillAuditHelper.gptCallSync.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import org.junit.jupiter.api.Test;
import stubs.Example;

class ConfigLookupTest {
    /**
     * Condition for bills with an amount above 1000: a 5000 bill matches it and a 200 bill does
     * not.
     */
    private static final String OVER_1000 = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"1000\"}]}";

    private static List<BillAuditResult> process(String entity, Object billPk, boolean useFgptasUser) {
        // Sets only the entity, the id and useFgptasUser, so forceAll and forceRisk stay false.
        return new FGPTASAuditHelper(new BillAuditHelperParam().entityNumber(entity).entityId(billPk).useFgptasUser(useFgptasUser)).process();
    }

    private static DynamicObject bill(String entity, String amount) throws Exception {
        return Example.bill(entity, Fixtures.USER, new BigDecimal(amount), Fixtures.ROOT);
    }

    @Test
    void eachBillFindsTheRecordOfTheConfigThatMatchesIt() throws Exception {
        String entity = Fixtures.newEntity();
        // The config newEntity already made, with an empty condition, serves as the catch-all.
        DynamicObject catchAll = BusinessDataServiceHelper.loadSingle("fgptas_auditconfig",
                new kd.bos.orm.query.QFilter("entityobject", "=", entity).toArray());
        DynamicObject overThousand = Example.config(entity, Fixtures.USER, OVER_1000);
        DynamicObject big = bill(entity, "5000");
        DynamicObject small = bill(entity, "200");

        BillAuditHelper.gptCallSync(entity, big.getPkValue(), false, false, 60);
        BillAuditHelper.gptCallSync(entity, small.getPkValue(), false, false, 60);

        DynamicObject bigAudit = BillAuditHelper.findBillAudit(entity, big.getPkValue());
        DynamicObject smallAudit = BillAuditHelper.findBillAudit(entity, small.getPkValue());
        // The 5000 bill's record points at overThousand, not at the catch-all that would also take
        // it. The 200 bill lands on the catch-all.
        assertEquals(overThousand.getPkValue(), bigAudit.getLong("configid"));
        assertEquals(big.getPkValue(), bigAudit.getLong("entityid"));
        assertEquals(catchAll.getPkValue(), smallAudit.getLong("configid"));
        assertEquals(small.getPkValue(), smallAudit.getLong("entityid"));

        // A blank entity number, a null or unknown pk, and an entity with no config all give null
        // instead of throwing.
        assertNull(BillAuditHelper.findBillAudit(" ", big.getPkValue()));
        assertNull(BillAuditHelper.findBillAudit(entity, null));
        assertNull(BillAuditHelper.findBillAudit(entity, -1L));
        assertNull(BillAuditHelper.findBillAudit("bill_without_config", bill("bill_without_config", "1").getPkValue()));
    }

    @Test
    void guards() throws Exception {
        Example.signIn(Fixtures.USER);
        // no config matches
        List<BillAuditResult> results = process("bill_without_config", bill("bill_without_config", "1").getPkValue(), false);
        assertEquals(1, results.size());
        assertEquals(AuditErrorCode.CONFIG_ERROR.getCode(), results.get(0).getError().getCode());

        // a user who has not signed the privacy agreement
        String entity = Fixtures.newEntity();
        DynamicObject bill = bill(entity, "300");
        // A user made with no org and no privacy record trips the privacy guard, and the record is
        // marked PRICACY_ERROR.
        Example.signIn(Example.user("Wang Wu", null));
        results = process(entity, bill.getPkValue(), false);
        assertEquals(AuditErrorCode.PRIVACY_ERROR.getCode(), results.get(0).getError().getCode());
        assertEquals(FGPTASAuditStatus.PRICACY_ERROR.getKey(), BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getString("runtimestatus"));

        // with useFgptasUser the run goes on as the config's user, who has signed
        results = process(entity, bill.getPkValue(), true);
        // The same unsigned user is still signed in and only useFgptasUser changed, yet neither
        // the error nor the status comes back.
        assertTrue(results.stream().noneMatch(r -> r.getError() != null && AuditErrorCode.PRIVACY_ERROR.getCode().equals(r.getError().getCode())));
        assertFalse(BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getString("runtimestatus").equals(FGPTASAuditStatus.PRICACY_ERROR.getKey()));

        // another holder has the record's lock
        Example.signIn(Fixtures.USER);
        Map<String, Object> lock = new HashMap<>();
        // The lock key is the record's pk as a string under entity fgptas_billaudit, the pair the
        // run then fails to get.
        lock.put("dataObjId", BillAuditHelper.findBillAudit(entity, bill.getPkValue()).getPkValue() + "");
        lock.put("entityKey", "fgptas_billaudit");
        List<Map<String, Object>> locks = Collections.singletonList(lock);
        // batchrequire reports, for each id, whether the lock was obtained; true means the test
        // holds it before the run.
        assertTrue(DataMutex.create().batchrequire(locks).get(lock.get("dataObjId")));
        results = process(entity, bill.getPkValue(), false);
        assertEquals(1, results.size());
        assertEquals(AuditErrorCode.OCCUPIED_OTHER_THREAD.getCode(), results.get(0).getError().getCode());
        // A second require still fails after the run, so the run left the test's lock in place.
        assertFalse(DataMutex.create().batchrequire(locks).get(lock.get("dataObjId")));
    }

    @Test
    void riskRules() {
        DynamicObject audit = BusinessDataServiceHelper.newDynamicObject("fgptas_billaudit");
        // With no risk entries, enableRisk is false. One entry with status "1" is enough to turn
        // it on.
        assertFalse(BillAuditHelper.enableRisk(audit));
        DynamicObject first = audit.getDynamicObjectCollection("riskentry").addNew();
        DynamicObject second = audit.getDynamicObjectCollection("riskentry").addNew();
        first.set("riskstatus", "1");
        assertTrue(BillAuditHelper.enableRisk(audit));
        // riskStatus stays null while the second entry has no status yet.
        assertNull(BillAuditHelper.riskStatus(audit));

        audit.set("runtimestatus", FGPTASAuditStatus.SUCCESS.getKey());
        audit.set("ocr_status", OcrStatus.FAIL.getKey());
        // runtimestatus SUCCESS with a plain OCR FAIL is not riskRunning. Adding the NO_ATTACHMENT
        // code to ocr_error makes the OCR count as finished, and riskRunning turns true.
        assertFalse(BillAuditHelper.riskRunning(audit));
        audit.set("ocr_error", AuditErrorCode.NO_ATTACHMENT.getCode());
        assertTrue(BillAuditHelper.riskRunning(audit));
        audit.set("runtimestatus", FGPTASAuditStatus.GPT_ERROR.getKey());
        // GPT_ERROR with a failed OCR gives false, but with ocr_status SUCCESS the next check is
        // true again.
        assertFalse(BillAuditHelper.riskRunning(audit));
        audit.set("ocr_status", OcrStatus.SUCCESS.getKey());
        assertTrue(BillAuditHelper.riskRunning(audit));

        second.set("riskstatus", "0");
        // One entry at "0" makes both riskStatus and riskRunning false; with both entries at "1",
        // riskStatus becomes true.
        assertFalse(BillAuditHelper.riskStatus(audit));
        assertFalse(BillAuditHelper.riskRunning(audit));
        second.set("riskstatus", "1");
        assertTrue(BillAuditHelper.riskStatus(audit));
    }
}
