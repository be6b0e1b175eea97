/*
 * Runs the type 1 audit through the shared pipeline: enhance fails the result when the context's
 * embedding check fails, gptCall runs the context's attachment audit, and beforeFinally starts
 * RagWaiting while the record still says embedding is processing.
 */
package kd.fi.fgptas.business.audit.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

public class RagBillAudit extends AbsBillAudit{
    private static final Log log = LogFactory.getLog(RagBillAudit.class);

    {
        this.type = "1";
    }

    @Override
    protected void enhance(List<Map<String, Object>> attachInfos) {
        if (!context.embedding()) {
            result.setError(AuditErrorCode.EMBEDDING_NOT_OK);
        }
    }

    @Override
    protected void gptCall() {
        String outTag = billAudit.getString("output_tag");
        if (!context.attachmentAudit(context.isForced())) {
            result.setError(AuditErrorCode.RAG_CALL_NOT_OK);
        }
        else if (outTag != null && !outTag.equals(billAudit.getString("output_tag"))) {
            result.setChanged(true);
        }
    }

    @Override
    protected void beforeFinally() {
        // Re-reads the record from the context rather than the field, and runs in every outcome,
        // so waiting starts even after a failed step.
        DynamicObject billAudit = context.getBillAudit();
        if (billAudit != null) {
            // 如果处于rag调度等待状态，则启动等待轮循
            if (FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey().equals(billAudit.getString("runtimestatus"))) {
                log.info(context.getBillPK() + ": rag embedding is not ready and turn to inner waiting schedule.");
                RagWaiting.execute(context);
            }
        }
    }
}
