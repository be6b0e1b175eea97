/*
 * Runs one audit strategy as a fixed pipeline: processBillAudit reads the attachments of the
 * subclass's type and the audit record from the context, then runs excludeAttachment,
 * bindAttachment, enhance, afterEnhance and gptCall in order. The steps share one attachment list
 * and one BillAuditResult, so a step can narrow the list for later steps or end the run by leaving
 * the result unsuccessful. beforeFailureReturn and beforeFinally let subclasses persist the
 * outcome.
 */
package kd.fi.fgptas.business.audit.strategy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

public abstract class AbsBillAudit {
    // 业务类型，1为制度条文，2为票据OCR
    protected String type;
    // 业务上下文内容
    protected FGPTASAuditHelper context;
    // 执行结果，以此判断成功/失败
    protected final BillAuditResult result = new BillAuditResult();
    // 审核单据的DO
    protected DynamicObject billAudit;

    private static final Log log = LogFactory.getLog(AbsBillAudit.class);

    public AbsBillAudit() {
        // 默认成功，异常时会变化
        result.setSuccess(true);
    }

    /**
     * Must be set before processBillAudit, which reads the attachments, the audit record and the
     * bill keys through it.
     */
    public void setContext(FGPTASAuditHelper context) {
        this.context = context;
    }

    // 非常重要，包含业务逻辑的执行入口
    public final BillAuditResult processBillAudit() {
        // 按类型获取附件的信息
        List<Map<String, Object>> attachInfos = context.getAttachInfosByType(type);

        // 加载当前的单据审核记录
        loadSingleBillAudit();

        // 按序执行一组业务逻辑
        doRunnable(new NamedRunnable("excludeAttachment", () -> {
                    // The lambdas capture the same attachInfos list, so entries removed by
                    // excludeAttachment and bindAttachment are no longer seen by enhance.
                    log.info("before excludeAttachment:" + attachInfos);
                    excludeAttachment(attachInfos);
                    log.info(String.format("after excludeAttachment:%s, result:%s", attachInfos, result));
                }),
                new NamedRunnable("bindAttachment", () -> {
                    log.info("before bindAttachment:" + attachInfos);
                    bindAttachment(attachInfos);
                    log.info(String.format("after bindAttachment:%s, result:%s", attachInfos, result));
                }),
                new NamedRunnable("enhance", () -> {
                    log.info("before enhance:" + attachInfos);
                    enhance(attachInfos);
                    log.info(String.format("after enhance:%s, result:%s", attachInfos, result));
                }),
                new NamedRunnable("afterEnhance", this::afterEnhance),
                new NamedRunnable("gptCall", this::gptCall));

        // After all is done, check the result
        // And if fail, check the error in log
        // If success, the result.changed indicates the update is ok
        return result;
    }

    private void loadSingleBillAudit() {
        // 加载当前的单据审核记录
        billAudit = context.getBillAudit();
    }

    // 按此顺序执行
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {}
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {}
    protected abstract void enhance(List<Map<String, Object>> attachInfos);
    protected void afterEnhance() {}
    protected abstract void gptCall();

    // 执行失败或异常被抓时调用
    protected void beforeFailureReturn() {}

    /**
     * Runs the steps in order and stops at the first one after which result is no longer
     * successful, calling beforeFailureReturn once; the steps after it never run.
     */
    private void doRunnable(NamedRunnable... runs) {
        String name = "";
        try{
            for (NamedRunnable run : runs) {
                // Built before each step runs, so a failure or exception is reported with the name
                // of the step that caused it, for example OcrBillAudit#enhance#bill-12#audit-34
                // for bill 12 and audit record 34.
                name = getClass().getSimpleName() + "#" + run.name + "#bill-" + context.getBillPK() + "#audit-" + context.getBillAuditPk();
                run.run();
                if (!result.isSuccess()) {
                    log.error("fail to " + name);
                    beforeFailureReturn();
                    break;
                }
            }
        }catch (Exception ex) {
            // An exception from any step ends the loop; the full stack trace, prefixed with the
            // step name, becomes the error text of result.
            log.error("fail to " + name + "\n", ex);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorCode errorCode = AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(name + ":\n" + sw);
            result.setError(errorCode);
            beforeFailureReturn();
        } finally {
            // Runs on success, on failure and after an exception, so subclasses can save or reset
            // state here.
            beforeFinally();
        }
    }

    // 任何情况下，最后都会调用
    protected void beforeFinally() {}

    // 空实现，结果始终为成功
    public static final AbsBillAudit NullBillAudit = new AbsBillAudit() {

        @Override
        protected void enhance(List<Map<String, Object>> attachInfos) {

        }

        @Override
        protected void gptCall() {
            // doNothing
        }

        // Resets the result at the very end, so whatever the empty steps or the default hooks
        // left, the caller gets success with no error.
        @Override
        protected void beforeFinally() {
            result.setSuccess(true);
            result.setError(null);
        }
    };

    /**
     * Pairs a step with the label used in log and error text.
     */
    private static class NamedRunnable{
        String name;
        Runnable runnable;

        public NamedRunnable(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        public void run() {
            runnable.run();
        }
    }
}
