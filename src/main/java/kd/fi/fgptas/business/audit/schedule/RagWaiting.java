/*
 * Watches, off the caller's thread, a bill audit waiting for its knowledge repository to finish
 * vectorizing, and resubmits the audit once the repository ends in SUCCESS or FAIL. execute hands
 * waitEmbedding to a shared named pool together with the caller's request context. waitEmbedding
 * then polls the audit record and the repository status until one of them says to stop.
 */
package kd.fi.fgptas.business.audit.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.GaiRepoStatus;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识库向量化等待：向量化结束（成功或失败）后重新提交附件审核
 */
public class RagWaiting {
    private static final Log log = LogFactory.getLog(RagWaiting.class);
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("RagWaiting", 4, 4, "fgptas");

    // 每2秒轮询一次，最多轮询150次（5分钟）
    private static final long INTERVAL_MILLIS = 2000L;
    /**
     * 150 polls at 2000 ms each. A sleep comes before every check, so the first look is after 2 s
     * and the last after 300 s.
     */
    private static final int MAX_TIMES = 150;

    /**
     * 立即返回，在独立线程中等待
     */
    public static void execute(FGPTASAuditHelper context) {
        POOL.submit(() -> {
            waitEmbedding(context);
            return null;
        }, RequestContext.get());
    }

    private static void waitEmbedding(FGPTASAuditHelper context) throws InterruptedException {
        if (StringUtils.isNotBlank(context.getTraceId())) {
            RequestContext.get().setTraceId(context.getTraceId());
        }
        String bill = context.getEntityNumber() + "_" + context.getBillPK();
        for (int i = 0; i < MAX_TIMES; i++) {
            Thread.sleep(INTERVAL_MILLIS);
            try {
                DynamicObject billAudit = BillAuditHelper.findBillAudit(context.getEntityNumber(), context.getBillPK());
                // Stops once the record is gone or its runtimestatus is anything other than
                // EMBEDDING_PROCESSING, so the wait never outlives the state it was started for.
                if (billAudit == null || FGPTASAuditStatus.EMBEDDING_PROCESSING != FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"))) {
                    log.info(bill + " is not embedding any more, stop waiting.");
                    return;
                }
                Object status = context.queryRepoInfo(billAudit.getLong("gairepo.id"), data -> data.get("status"));
                // A null status becomes the text "null" and matches no key. Unknown, NEW and
                // RUNNING repositories all keep the loop going.
                GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(status + "");
                if (repoStatus == GaiRepoStatus.SUCCESS || repoStatus == GaiRepoStatus.FAIL) {
                    log.info(bill + " embedding ends with " + repoStatus + ", submit the audit again.");
                    // Only the entity, bill id, forceAll and useFgptasUser are carried over;
                    // forceRisk, the timeout and traceId keep their defaults in the new run.
                    BillAuditHelper.process(new BillAuditHelperParam()
                            .entityNumber(context.getEntityNumber())
                            .entityId(context.getBillPK())
                            .forceAll(context.isForced())
                            .useFgptasUser(context.isUseFgptasUser()));
                    return;
                }
            } catch (Exception e) {
                // Any failure while checking ends the wait without resubmitting. An interrupt
                // during the sleep leaves the task instead, through the Callable.
                log.error(bill + " fails to wait for embedding", e);
                return;
            }
        }
        log.warn(bill + " waits for embedding too long and gives up.");
    }
}
