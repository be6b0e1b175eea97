/*
 * Runs as a background loop that follows one bill's audit after a page submits it, keeping the
 * page's TASK_RUNNING cache entry in step. run first copies the source page, forced flag and trace
 * id from the page cache. It then records retry info and starts the asynchronous audit call
 * through checkRetryInfo. Next it polls the bill audit record, first after 10 seconds and then
 * every 5, until OCR and RAG work stop, the record disappears or the page closes. The first time
 * the embedding-processing status is seen, it launches RagWaiting with the same bill, forced flag
 * and trace id.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

/**
 * 问答提交后，页面创建这个后台任务，一直等待OCR和RAG结束，更新页面
 */
public class AuditProgressTaskV2 implements Runnable {

    private final String pageId;
    private final Long entityId;
    private final String entityObject;
    /**
     * 是否强制重新审核，从页面缓存中读取。
     */
    private boolean forced = false;

    public static final String CACHE_SOURCE_PAGE = "CACHE_SOURCE_PAGE"; // "fgptas_no_audit_show":无审核状态单据展示
    public static final String CACHE_TRACE_ID = "CACHE_TRACE_ID";
    public static final String CACHE_FORCED = "CACHE_FORCED";
    /**
     * Page cache key that holds true while the loop runs and false once it ends; written by
     * commitCache.
     */
    public static final String TASK_RUNNING = "task_running";


    private static final Log log = LogFactory.getLog(AuditProgressTaskV2.class);

    public AuditProgressTaskV2(String pageId, Long entityId, String entityObject) {
        this.pageId = pageId;
        this.entityId = entityId;
        this.entityObject = entityObject;
    }

    @Override
    public void run() {
        SessionManager sessionManager = SessionManager.getCurrent();
        boolean existView = sessionManager.existView(pageId);
        // 是否来自"无审核详情界面"
        boolean fromExceptionPage = true;
        if (existView) {
            IPageCache pageCache = sessionManager.getPageCache(pageId);
            final String sourcePage = pageCache.get(CACHE_SOURCE_PAGE);
            fromExceptionPage = StringUtils.equals("fgptas_no_audit_show",  sourcePage);
            // A missing value is concatenated as "null", so only the exact text true enables
            // forced; when the page view does not exist, forced stays false.
            forced = StringUtils.equals(pageCache.get(CACHE_FORCED) + "", "true");
            String traceId = pageCache.get(CACHE_TRACE_ID);
            log.info("cache trace:" + traceId);
            if (StringUtils.isNotBlank(traceId)) {
                RequestContext.get().setTraceId(traceId);
            }
        }

        boolean running = true;
        long start = System.currentTimeMillis();
        int sleep = 10000; // 10s
        // Must follow the cache read above because the asynchronous audit call passes the forced
        // flag; it runs even when the page no longer exists.
        checkRetryInfo();
        // Guards RagWaiting so it is started at most once per run.
        boolean startCheckRag = true;
        try {
            log.info("start AuditProgressTaskV2 for page: " + this.pageId + ", bill: " + this.entityId + ", entity:" + this.entityObject);
            while (existView && running) {
                threadSleep(sleep);
                // 更新进度条
                commitCache(sessionManager.getPageCache(this.pageId), "true");
                DynamicObject billAudit = BillAuditHelper.findBillAudit(this.entityObject, this.entityId);
                // A missing record ends the task at once, resetting the cache but skipping the
                // closing log lines.
                if (billAudit == null) {
                    commitCache(sessionManager.getPageCache(this.pageId), "false");
                    return;
                }
                OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
                FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
                // From the no-audit page the loop stops as soon as either RAG or OCR has
                // succeeded. Otherwise it continues only while OCR, the RAG status or a risk item
                // is still running. Example: OCR SUCCESS with RAG still running stops a task from
                // that page but keeps other tasks polling.
                if (fromExceptionPage) {
                    running = !(FGPTASAuditStatus.SUCCESS == ragStatus || OcrStatus.SUCCESS == ocrStatus);
                }
                if (running) {
                    running = OcrStatus.RUNNING == ocrStatus || FGPTASAuditStatus.isRunning(ragStatus) || BillAuditHelper.riskRunning(billAudit);
                }
                if (startCheckRag && FGPTASAuditStatus.EMBEDDING_PROCESSING == ragStatus) {
                    log.info("AuditProgressTaskV2 find [embedding processing] and then start a waiting process.");
                    startCheckRag = false;
                    FGPTASAuditHelper context = new FGPTASAuditHelper(this.entityObject, false);
                    context.setBillPK(this.entityId);
                    context.setForced(this.forced);
                    context.setTraceId(RequestContext.get().getTraceId());
                    RagWaiting.execute(context);
                }
                // 判断页面是否存在，防止关闭页面后依然执行循环等待
                existView = sessionManager.existView(this.pageId);
                // 首次等待10秒，之后每5秒轮询一次。
                sleep = 5000;
            }
        } catch (Exception e) {
            // An interruption during sleep arrives here as a RuntimeException, which ends the loop
            // and falls through to the cleanup below.
            log.error(e);
        }
        log.info("end AuditProgressTaskV2 for page: " + this.pageId + ", bill: " + this.entityId + ", entity:" + this.entityObject);
        // Runs after a normal end or a caught exception, so TASK_RUNNING becomes false and the
        // source page and trace id are cleared.
        commitCache(sessionManager.getPageCache(this.pageId), "false");
        // 页面已关闭导致退出
        if (!existView) {
            log.error(String.format("单据%s-%s，页面%s被关闭了导致退出。", this.entityObject, this.entityId, this.pageId));
        }
        log.info(String.format("单据%s-%s，在界面%s排队时长:%sms", this.entityObject, this.entityId, this.pageId, (System.currentTimeMillis() - start)));
    }

    /**
     * Records a retry entry only when the bill already has an audit record, and in every case
     * requests the asynchronous GPT call with the current forced flag.
     */
    private void checkRetryInfo() {
        DynamicObject billAudit = BillAuditHelper.findBillAudit(entityObject, entityId);
        if (billAudit != null) {
            RetryOrmHelper.insert(billAudit);
        }
        BillAuditHelper.gptCallAsync(entityObject, entityId, this.forced, false);
    }

    /**
     * Wraps the interrupt as an unchecked exception so the caller's catch ends the polling.
     */
    private void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * 写入任务运行状态，结束时清除来源页面和traceId缓存。
     */
    private void commitCache(IPageCache pageCache, String running) {
        // A null cache, as when the page is gone, skips the write; saveChanges commits the put and
        // the removal to the cache.
        if (pageCache != null) {
            if ("false".equals(running)) {
                pageCache.batchRemove(Arrays.asList(CACHE_SOURCE_PAGE, CACHE_TRACE_ID));
            }
            pageCache.put(TASK_RUNNING, running);
            pageCache.saveChanges();
        }
    }
}
