/*
 * Maintains a retry table, fgptas_billaudit_re, with one row per audit result keyed by
 * billaudit_pk. save(DynamicObject) inspects the run, OCR and risk status of an audit result and
 * then either writes a retry row through the upsert overload or deletes the row. The upsert adds
 * to priority and runs in its own new transaction. query returns the rows with the lowest priority
 * and raises their priority, so rows handed out repeatedly move back in the queue. insert writes a
 * row only when none exists yet.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 重试数据逻辑辅助类
 * 封装错误重试表的逻辑
 */
public class RetryOrmHelper {
    private static final String ENTITY = "fgptas_billaudit_re";
    private static final String BILL_AUDIT_PK = "billaudit_pk";
    private static final String BILL_AUDIT_STATUS = "billaudit_status";
    private static final String PRIORITY = "priority";
    private static final String TRACE_ID = "traceid";
    private static final String BILL_NO = "billno";

    private static final Log log = LogFactory.getLog(RetryOrmHelper.class);

    /**
     * These are the fields save(DynamicObject) and the BillAuditHelper risk checks read from an
     * audit result.
     */
    public static final String SELECT_PROPERTIES_BILL_AUDIT = "billno,runtimestatus,ocr_status,ocr_error,riskentry";

    /**
     * Checks run in order: run status, then OCR, then risk. The first check that needs a retry
     * writes a row and returns. When none needs one, any existing row is deleted.
     */
    public static void save(DynamicObject billAudit) {
        boolean repairable = false;
        String billNo = billAudit.getString("billno");
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // NO_ATTACHMENT and SUCCESS are final run states. A running state adds 0 to priority
        // because it is still in progress, and any other state, including an unrecognized one,
        // adds 1.
        if (status != FGPTASAuditStatus.NO_ATTACHMENT && status != FGPTASAuditStatus.SUCCESS) {
            if (FGPTASAuditStatus.isRunning(status)) {
                save(billNo, billAudit.getPkValue(),0, status.key);
                repairable = true;
            } else {
                // An unrecognized run status passes a null status, which leaves the stored status
                // column unchanged.
                save(billNo, billAudit.getPkValue(), 1, status==null?null:status.key);
                repairable = true;
            }
        }
        if (repairable) return;

        // OCR status is only examined when the run status is NO_ATTACHMENT or SUCCESS.
        OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
        if (ocrStatus == OcrStatus.RUNNING) {
            save(billNo, billAudit.getPkValue(), 0, ocrStatus.getKey());
            repairable = true;
        } else if (ocrStatus == OcrStatus.FAIL) {
            String ocrError = billAudit.getString("ocr_error");
            // An OCR failure caused by a missing attachment is not retried and falls through to
            // the risk check.
            if (ocrError == null || !ocrError.contains(AuditErrorCode.NO_ATTACHMENT.getCode())) {
                save(billNo, billAudit.getPkValue(), 1, ocrStatus.getKey());
                repairable = true;
            }
        } else if (ocrStatus == null){
            save(billNo, billAudit.getPkValue(), 1, null);
            repairable = true;
        }

        if (repairable) return;
        if (BillAuditHelper.enableRisk(billAudit)) {
            // Pending risk results (null) and failed ones (false) both add 1 to priority.
            if (BillAuditHelper.riskStatus(billAudit) == null || !BillAuditHelper.riskStatus(billAudit)) {
                save(billNo, billAudit.getPkValue(), 1, null);
                repairable = true;
            }
        }
        if (repairable) return;
        // Nothing remains to retry, so the retry row for this result is removed.
        delete(billAudit.getPkValue());
    }

    /**
     * 插入或更新重试单
     *
     * @param billNo          单据编号，仅新建时写入
     * @param billAuditPK     风控智审结果主键
     * @param timesAddOn      优先级增量
     * @param status          如果非空会被更新掉
     */
    public static void save(String billNo, Object billAuditPK, int timesAddOn, String status) {
        // The key is parsed from its string form. A null key becomes "null" and parses to 0, as
        // does any non-numeric key, so it is logged and skipped.
        long pk = NumberUtils.toLong(billAuditPK + "", 0L);
        if (pk == 0L) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }

        // A new transaction commits or rolls back this write on its own, independent of the
        // caller's transaction.
        try(TXHandle h = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.save" + pk)) {

            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, QCP.equals, pk).toArray();
                DynamicObject dyo;
                // An existing row is updated in place. A new row gets its key and bill number,
                // which is the only time billno is written.
                if (QueryServiceHelper.exists(ENTITY, qFilters)) {
                    dyo = BusinessDataServiceHelper.loadSingle(ENTITY, qFilters);
                } else {
                    dyo = BusinessDataServiceHelper.newDynamicObject(ENTITY, true, null);
                    dyo.set(BILL_AUDIT_PK, pk);
                    dyo.set(BILL_NO, billNo);
                }
                int times = dyo.getInt(PRIORITY);
                // For example, stored priority 2 with an add-on of 1 becomes 3. A new row starts
                // from whatever priority value it is created with.
                dyo.set(PRIORITY, times + timesAddOn);
                // A blank status keeps the previously stored status.
                if (StringUtils.isNotBlank(status)) {
                    dyo.set(BILL_AUDIT_STATUS, status);
                }
                // Each save overwrites the trace id with the current request's trace id.
                dyo.set(TRACE_ID, RequestContext.get().getTraceId());
                SaveServiceHelper.save(new DynamicObject[]{dyo});
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // The rollback is marked and the exception rethrown, so callers see the failure.
                h.markRollback();
                throw e;
            }
        }
    }

    public static void delete(Object billAuditPK) {
        long pk = NumberUtils.toLong(billAuditPK + "", 0L);
        if (pk == 0L) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }

        try(TXHandle h = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.delete" + pk)) {

            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, QCP.equals, pk).toArray();
                DeleteServiceHelper.delete(ENTITY, qFilters);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查询待重试，并将其优先级加一
     *
     * @param params 支持 top（默认50）与 maxPriority
     * @return 待重试的风控智审结果主键
     */
    public static Set<Long> query(Map<String, Object> params) {
        // top defaults to 50 when it is missing or not numeric. A missing maxPriority leaves
        // qFilters null, so rows are not filtered by priority.
        int top = NumberUtils.toInt(params.get("top") + "", 50);
        int maxPriority = NumberUtils.toInt(params.get("maxPriority") + "", Integer.MIN_VALUE);
        QFilter[] qFilters = null;
        if (maxPriority > Integer.MIN_VALUE) {
            qFilters = new QFilter[]{
                    new QFilter(PRIORITY, QCP.less_than_or_equals, maxPriority)
            };
        }
        // Rows are sorted by priority, at most top of them, and only priority and the result key
        // are loaded.
        DynamicObject[] objects = BusinessDataServiceHelper.load(ENTITY, PRIORITY + "," + BILL_AUDIT_PK, qFilters, PRIORITY, top);
        Set<Long> ids = new HashSet<>(objects.length);
        for (DynamicObject object : objects) {
            // For example, with priorities 0, 0 and 3 and top 2, both rows at 0 are returned and
            // become 1. A later call then still prefers them over the row at 3.
            object.set(PRIORITY, object.getInt(PRIORITY) + 1);
            ids.add(object.getLong(BILL_AUDIT_PK));
        }
        // The priority increments are saved in a new transaction. A failure rolls back and
        // rethrows, so the caller gets no keys.
        try(TXHandle h = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.addOn")) {
            try {
                SaveServiceHelper.save(objects);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                h.markRollback();
                throw e;
            }
        }
        return ids;
    }

    /**
     * 不存在重试单则插入，已存在则不处理
     * @param billAudit 风控智审结果单据
     * @return 是否插入
     */
    public static boolean insert(DynamicObject billAudit) {
        Object pkValue = billAudit.getPkValue();
        // When a row already exists, nothing is changed and false is returned.
        if (QueryServiceHelper.exists(ENTITY, new QFilter(BILL_AUDIT_PK, QCP.equals, pkValue).toArray())) {
            return false;
        }
        save(billAudit);
        // save(billAudit) may find that no retry is needed and delete the row instead. The
        // existence check is repeated so that case returns false.
        return QueryServiceHelper.exists(ENTITY, new QFilter(BILL_AUDIT_PK, QCP.equals, pkValue).toArray());
    }

}
