/*
 * Entry points for running the intelligent audit of a bill and reading back its result. process
 * records the current trace id on a BillAuditHelperParam, submits FGPTASAuditHelper.process to a
 * shared thread pool, and optionally blocks for a capped time. gptCallAsync and gptCallSync only
 * build that parameter. findBillAudit uses AuditConfigSearcher to pick the configuration, then
 * loads the fgptas_billaudit record for that configuration and bill. enableRisk, riskStatus and
 * riskRunning read the riskentry rows and status fields of such a record; RetryOrmHelper also uses
 * the first two.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

import org.apache.commons.lang3.StringUtils;

public class BillAuditHelper {

    /**
     * 可用硬件线程数-1
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("BillAuditHelper", Math.max(1, Runtime.getRuntime().availableProcessors() - 1), Math.max(1, Runtime.getRuntime().availableProcessors() - 1), "fgptas");
    private static final Log log = LogFactory.getLog(BillAuditHelper.class);

    /**
     * 提交智审任务（异步）
     *
     * @param entityNumber   实体标识
     * @param entityId       实体数据主键
     * @param forced         是否覆盖历史智审结果？
     * @param useFgptasUser  是否使用fgptas用户执行智审？
     */
    public static void gptCallAsync(String entityNumber, Object entityId, boolean forced, boolean useFgptasUser) {
        // A timeout of -1 makes process return right after submitting, without waiting.
        gptCallSync(entityNumber, entityId, forced, useFgptasUser, -1);
    }

    /**
     * 提交智审任务（同步）
     *
     * @param entityNumber   实体标识
     * @param entityId       实体数据主键
     * @param forced         是否覆盖历史智审结果？
     * @param useFgptasUser  是否使用fgptas用户执行智审？
     * @param timeout        等待超时设置（秒），不大于0时不等待
     */
    public static void gptCallSync(String entityNumber, Object entityId, boolean forced, boolean useFgptasUser, int timeout) {
        BillAuditHelperParam param = new BillAuditHelperParam();
        param.entityNumber(entityNumber).entityId(entityId)
                .forceAll(forced)
                .useFgptasUser(useFgptasUser)
                .waitTimeoutSeconds(timeout);
        process(param);
    }

    /**
     * 提交智审任务
     *
     * @param param 智审帮助类参数
     */
    public static void process(BillAuditHelperParam param) {
        if (param == null) {
            log.error("参数为null！！");
            return;
        }
        // The trace id is stored on the parameter before it is logged, so the log line and the
        // submitted task carry it. It is null when there is no request context.
        RequestContext requestContext = RequestContext.get();
        String traceId = requestContext == null ? null : requestContext.getTraceId();
        param.traceId(traceId);
        log.info(param.toString());
        String entityNumber = param.getEntityNumber();
        Object entityId = param.getEntityId();
        // A blank entity number or a null id ends the call after logging, and no task is
        // submitted.
        if (StringUtils.isBlank(entityNumber) || entityId == null) {
            return;
        }
        FGPTASAuditHelper helper = new FGPTASAuditHelper(param);
        log.info("submit a kd.fi.fgptas.business.audit.FGPTASAuditHelper.process");
        // The caller's RequestContext is passed along with the task.
        Future<List<BillAuditResult>> future = POOL.submit(helper::process, RequestContext.get());
        int timeoutSeconds = param.getWaitTimeoutSeconds();
        // With a non-positive timeout the call returns at once while the task keeps running.
        if (timeoutSeconds <= 0) {
            return;
        }
        // For example, 600 seconds becomes 300, while 30 stays 30.
        timeoutSeconds = Math.min(timeoutSeconds, 300);//最大等待时间不超过300秒
        log.info(String.format("最长等待%s秒", timeoutSeconds));
        try {
            // The result list is discarded; only whether the task finishes in time, or fails,
            // matters.
            future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按单据标识和实体单据主键，以最佳匹配获取风控智审的结果
     *
     * @param entityNumber 单据标识
     * @param pk           实体单据主键
     * @return 最佳匹配的风控智审结果；未匹配到方案或查询异常时返回null
     */
    public static DynamicObject findBillAudit(String entityNumber, Object pk) {
        if (StringUtils.isBlank(entityNumber) || pk == null) {
            return null;
        }
        DynamicObject dataEntity = null;
        try {
            // If the bill cannot be loaded, the error is logged and null is returned.
            dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
        AuditConfigSearcher configSearcher = new AuditConfigSearcher();
        DynamicObject auditConfigDyo = configSearcher.search(dataEntity);
        if (auditConfigDyo == null) {
            return null;
        }
        // A result is identified by configuration id plus bill key. If the bill now matches a
        // different configuration, a result stored under the old one is not found.
        QFilter[] qFilters = {
                new QFilter("configid", QCP.equals, auditConfigDyo.getPkValue())
                , new QFilter("entityid", QCP.equals, pk)
        };
        DynamicObject resultDyo = null;
        try {
            // A load failure is logged and yields null, the same as no record.
            resultDyo = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", qFilters);
        } catch (Exception e) {
            log.error(e);
        }
        return resultDyo;
    }

    /**
     * 单据是否启用了风控审核规则
     * @param obj 风控智审结果单据
     */
    public static boolean enableRisk(DynamicObject obj) {
        // True only for a non-null record with at least one riskentry row.
        return obj != null && obj.getDynamicObjectCollection("riskentry") != null && !obj.getDynamicObjectCollection("riskentry").isEmpty();
    }

    /**
     * 风控规则验证结果
     * @param obj 风控智审结果单据
     * @return 所有规则是否验证通过；返回null代表尚有规则未加载完毕
     */
    public static Boolean riskStatus(DynamicObject obj) {
        // obj must be non-null and have riskentry rows loaded; riskRunning only calls this after
        // enableRisk has passed.
        DynamicObjectCollection riskEntry = obj.getDynamicObjectCollection("riskentry");
        // Any row with a blank riskstatus means that rule is still pending, so null is returned
        // before allMatch reads any blank value as a boolean.
        boolean loading = riskEntry.stream().anyMatch(r -> kd.bos.dataentity.utils.StringUtils.isBlank(r.getString("riskstatus")));
        if (loading) {
            return null;
        }
        // Rows [true, true] give TRUE and [true, false] give FALSE. An empty collection passes
        // both checks and gives TRUE.
        return riskEntry.stream().allMatch(r -> r.getBoolean("riskstatus"));
    }

    /**
     * 风控检查是否仍在进行
     * (1) 风控方案需要存在风险规则明细
     * (2) ocr与rag已结束，但尚有风控规则结果未知
     * @param obj 风控智审结果单据
     */
    public static boolean riskRunning(DynamicObject obj) {
        OcrStatus ocrStatus = OcrStatus.keyOf(obj.getString("ocr_status"));
        FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
        String ocrError = obj.getString("ocr_error");
        //ocr成功且rag结束
        boolean isFinished = OcrStatus.SUCCESS == ocrStatus && FGPTASAuditStatus.isFinished(ragStatus)
                //或rag成功且ocr结束
                || FGPTASAuditStatus.SUCCESS == ragStatus && OcrStatus.isFinished(ocrStatus, ocrError);
        // For example, OCR SUCCESS with a finished run and one blank risk row gives true. A record
        // with no riskentry rows gives false, because enableRisk short-circuits before riskStatus
        // is reached.
        return isFinished  //都完成了
                && enableRisk(obj) //要启用风控
                && riskStatus(obj) == null; //且结果未知
    }
}
