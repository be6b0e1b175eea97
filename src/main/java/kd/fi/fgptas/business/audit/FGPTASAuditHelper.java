/*
 * Runs attachment audit for one business bill. It loads or creates the bill-audit record, takes a
 * data mutex on it, sorts the bill's attachments into text and image lists, and hands each list to
 * a strategy from BillAuditFactory that gets this helper as its context. After the strategies run,
 * it records retry info and, once element extraction and OCR have both finished, asks a prompt
 * service for a verdict on each risk item. The same instance also syncs the text attachments into
 * a GaiRagService knowledge repository and asks a prompt over that repository for a summary. These
 * steps share state through fields: billAudit and billAuditPk are first set in
 * postConstructReturnError, and attachInfosByType is filled in splitAttachment, so embedding and
 * attachmentAudit depend on process having loaded them.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.strategy.AbsBillAudit;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.common.helper.DynamicObjectUtil;
import kd.fi.fgptas.common.utils.PrivacyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * @see kd.fi.fgptas.business.audit.strategy.AbsBillAudit
 */
public class FGPTASAuditHelper {
    private static final Log log = LogFactory.getLog(FGPTASAuditHelper.class);

    /**
     * File statuses from a repository listing that force deletion even when the bill still has an
     * attachment at that path; syncAttachmentInfo then re-adds such a file because its path never
     * reaches existPaths.
     */
    private static final Set<String> FAIL_FILE = new HashSet<>(Arrays.asList("D", "G"));

    /**
     * Keys read from the attachment maps returned by AttachmentServiceHelper; the ATT_TYPE value
     * is the file extension used to classify the attachment.
     */
    private static final String ATT_SIZE = "size";
    private static final String ATT_TYPE = "type";

    /**
     * Primary key of the business bill under audit, not of the audit record; the second
     * constructor leaves it null until setBillPK is called.
     */
    protected Object billPK;

    private String entityNumber;
    /**
     * Primary key of the fgptas_billaudit record; it stays null until postConstructReturnError
     * loads the record, and it doubles as the mutex object id.
     */
    protected Object billAuditPk;

    protected AuditConfig auditConfig;
    /**
     * When true, the configured fgptasuser id is handed to RequestContextHelper.copy together with
     * the current context before the privacy check runs.
     */
    private boolean useFgptasUser;

    /**
     * Key "1" holds text attachments and key "2" holds image attachments; splitAttachment fills
     * them, strategies read them through getAttachInfosByType, and syncGaiRepo reads only "1".
     */
    private final Map<String, List<Map<String, Object>>> attachInfosByType = new HashMap<>(2);

    /**
     * Audit record shared with the strategies; after most saves it is replaced by the object that
     * saveRequiresNew returns, so later saves start from the stored copy.
     */
    private DynamicObject billAudit;

    /**
     * forced lets attachmentAudit rerun a summary that has already succeeded; forced or forceRisk
     * makes process call createRiskItem before the strategies run.
     */
    private boolean forced = false;
    private boolean forceRisk = false;

    /**
     * Optional trace id; when it is not blank, postConstructReturnError puts it on the current
     * request context so log lines share it.
     */
    private String traceId;

    /**
     * Copies the flags from the parameter object; billAudit and billAuditPk remain unset until
     * process runs postConstructReturnError.
     */
    public FGPTASAuditHelper(BillAuditHelperParam param) {
        this.entityNumber = param.getEntityNumber();
        this.auditConfig = new AuditConfig(this.entityNumber);
        this.billPK = param.getEntityId();
        this.forced = param.isForceAll();
        this.forceRisk = param.isForceRisk();
        this.useFgptasUser = param.isUseFgptasUser();
        this.traceId = param.getTraceId();
    }

    /**
     * Built without a bill key or trace id, so callers must set billPK before process; a null
     * traceId leaves the request's trace id unchanged.
     */
    public FGPTASAuditHelper(String entityNumber, boolean useFgptasUser) {
        this.entityNumber = entityNumber;
        this.auditConfig = new AuditConfig(entityNumber);
        this.useFgptasUser = useFgptasUser;
    }

    public List<Map<String, Object>> getAttachInfosByType(String type) {
        // For an unknown type this returns a new empty list that is never stored, so anything
        // added to it does not reach the helper.
        return attachInfosByType.getOrDefault(type, new ArrayList<>());
    }

    public Object getBillPK() {
        return billPK;
    }

    public void setBillPK(Object billPK) {
        this.billPK = billPK;
    }

    public Object getBillAuditPk() {
        return billAuditPk;
    }

    public AuditConfig getAuditConfig() {
        return auditConfig;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getBillAudit() {
        return billAudit;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public boolean isUseFgptasUser() {
        return useFgptasUser;
    }

    public void setUseFgptasUser(boolean useFgptasUser) {
        this.useFgptasUser = useFgptasUser;
    }

    public List<BillAuditResult> process() {
        // Returns one result per attachment type when auditing runs, or a single error result when
        // setup fails, the mutex is held elsewhere, or an exception escapes. For example, a lock
        // refused by another thread yields [OCCUPIED_OTHER_THREAD].
        log.info(String.format("开始处理附件审核: bill_%s, entityNumber_%s, forced_%s, traceId_%s, useFgptasUser_%s",
                billPK, entityNumber, forced, traceId, useFgptasUser));

        List<BillAuditResult> results = new ArrayList<>(2);

        // Setup has to come before locking, because the mutex key is billAuditPk, which exists
        // only after the record has been loaded or created.
        BillAuditResult errorResult = postConstructReturnError();
        if (errorResult != null) {
            results.add(errorResult);
            log.error("附件审核预创建或后置创建失败: " + SerializationUtils.toJsonString(results));
            return results;
        }

        try {
            // The bill number is sent to the mutex as dataObjNumber and appears in the log lines.
            String billNo = this.billAudit.getString("billno");
            DataMutex dataMutex = null;
            try {
                // Creating the mutex inside the try means the finally block sees null if creation
                // throws and skips the release.
                dataMutex = DataMutex.create();
                boolean lock = require(dataMutex, this.billAuditPk + "", billNo);
                log.warn(String.format("bill:%s_%s tries to lock the bill audit and get %s", billPK, billNo, lock));
                // Old risk results are cleared and the strategies run only while this thread holds
                // the mutex.
                if (lock) {
                    if (forced || forceRisk) {
                        // 清理旧流程审核结果
                        auditConfig.createRiskItem(billAudit);
                    }
                    results = executeBillAudit();
                } else {
                    // 未拿到锁，置空避免释放他人持有的锁
                    log.warn(String.format("bill:%s#%s is locked by another thread", billPK, billNo));
                    dataMutex = null;
                    results.add(BillAuditResult.toError(AuditErrorCode.OCCUPIED_OTHER_THREAD));
                }
            } finally {
                // Release runs only when this call acquired the lock; the refused branch nulls
                // dataMutex so that a lock held by someone else is left alone.
                if (dataMutex != null) {
                    log.warn(String.format("bill:%s_%s tries to release the bill audit", billPK, billNo));
                    release(dataMutex, this.billAuditPk + "", billNo);
                }
            }
        } catch (Exception e) {
            // Exceptions from locking, the strategies or the release are turned into an
            // UNEXPECTED_ERROR result that carries the message and the exception itself;
            // exceptions from postConstructReturnError are not caught here.
            BillAuditResult r = BillAuditResult.toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(e.getMessage()));
            r.setException(e);
            results.add(r);
        }


        log.info("附件审核完成：" + SerializationUtils.toJsonString(results));
        return results;
    }

    private BillAuditResult postConstructReturnError() {
        // Steps run in a fixed order: adopt the trace id so that every later log line carries it,
        // load the record, switch the user, then check privacy. The method returns null to let
        // process continue, or an error result to stop it.
        if (StringUtils.isNotBlank(this.traceId)) {
            log.info(String.format("change trace id from %s to %s", RequestContext.get().getTraceId(), this.traceId));
            RequestContext.get().setTraceId(this.traceId);
        }
        log.info("current trace id: " + RequestContext.get().getTraceId());
        // A null record is reported as CONFIG_ERROR and stops process before any mutex is taken.
        this.billAudit = auditConfig.getOrCreateUpdateBillAudit(billPK);
        if (this.billAudit == null) {
            return BillAuditResult.toError(AuditErrorCode.CONFIG_ERROR);
        }
        this.billAuditPk = billAudit.getPkValue();

        if (this.useFgptasUser) {
            // Reads the id of the user configured in the audit config; it is passed on as a
            // string.
            long fgptasUser = auditConfig.getConfigDyo().getDynamicObject("fgptasuser").getLong("id");
            RequestContextHelper.copy(RequestContext.get(), fgptasUser + "");
        }

        // This runs after the optional context switch, so when useFgptasUser is true the check
        // sees the switched context.
        if (!PrivacyUtil.checkCurrUserPrivacy()) {
            billAudit.set("runtimestatus", FGPTASAuditStatus.PRICACY_ERROR.getKey());
            // The PRICACY_ERROR status is saved in its own transaction, so it persists even though
            // process returns at once without auditing.
            billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
            log.error("审核要素配置的GPT人员未签署隐私协议");
            // 已标记PRICACY_ERROR，返回错误结果阻止后续流程
            return BillAuditResult.toError(AuditErrorCode.PRIVACY_ERROR);
        }
        return null;
    }

    /**
     * @return process()是否成功审核
     */
    @Deprecated
    public boolean gptAudit(boolean forced) {
        // Sets the forced flag on the instance before process reads it, so the value also affects
        // any later attachmentAudit call that reads the field.
        this.forced = forced;
        List<BillAuditResult> results = process();

        // True only for a non-empty list in which every result succeeded; for example, [success,
        // error] gives false.
        return !results.isEmpty() && results.stream().allMatch(BillAuditResult::isSuccess);
    }

    private List<BillAuditResult> executeBillAudit() {
        // splitAttachment always creates keys "1" and "2", so two strategies are built even when a
        // list is empty; they run in HashMap iteration order.
        splitAttachment();

        List<BillAuditResult> results = new ArrayList<>(2);
        for (Map.Entry<String, List<Map<String, Object>>> entrySet : attachInfosByType.entrySet()) {
            String key = entrySet.getKey();
            AbsBillAudit absBillAudit = BillAuditFactory.newBillAudit(key);
            // The strategy receives this helper, so it reads the attachments, the audit record and
            // the config from it.
            absBillAudit.setContext(this);
            BillAuditResult billAuditResult = absBillAudit.processBillAudit();
            results.add(billAuditResult);
        }

        // Runs once all strategies are done, because the retry and risk steps need every result.
        afterExecuteBillAudit(results);

        return results;
    }

    private void splitAttachment() {
        // Collects attachments from every panel on the bill. jpg, jpeg, png, bmp, ofd and
        // single-page PDFs go to "2"; txt, json and multi-page PDFs go to "1"; anything else is
        // dropped. Only "pdf" is matched case-insensitively, so an extension of "PNG" is dropped.
        Set<String> panels = AttachmentServiceHelper.getAttachmentsForApi(entityNumber, this.billPK).keySet();
        log.info(this.billPK + " has attachment panels: " + String.join(",", panels));

        // Both lists are created before the loop, so both keys exist even when the bill has no
        // attachment panels.
        List<Map<String, Object>> textAttachInfos = attachInfosByType.computeIfAbsent("1", k -> new ArrayList<>());
        List<Map<String, Object>> imageAttachInfos = attachInfosByType.computeIfAbsent("2", k -> new ArrayList<>());
        Map<String, List<Map<String, Object>>> attachments;
        for (String attachKey : panels) {
            attachments = AttachmentServiceHelper.getAttachments(entityNumber, new Object[]{billPK}, attachKey, false);

            // The result is keyed by the bill pk as a string; a bill with no files in this panel
            // contributes nothing.
            List<Map<String, Object>> attachInfos = attachments.getOrDefault(billPK + "", new ArrayList<>());

            Set<String> textTypes = new HashSet<>(Arrays.asList("txt", "json"));
            // Extension sets are rebuilt for each panel and never modified.
            Set<String> imageTypes = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "ofd"));
            for (Map<String, Object> attachInfo : attachInfos) {
                String name = attachInfo.get("name") + "";
                String fileExt = attachInfo.get(ATT_TYPE) + "";

                boolean imagePdf = false;
                boolean textPdf = false;
                if ("pdf".equalsIgnoreCase(fileExt)) {
                    // Loads the PDF from the attachment file service only to count its pages;
                    // try-with-resources closes both the stream and the document.
                    try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "");
                         PDDocument pdDocument = PDDocument.load(is)) {
                        int numberOfPdf = pdDocument.getNumberOfPages();
                        // A PDF with zero pages sets neither flag, so it lands in neither list.
                        imagePdf = numberOfPdf == 1;
                        textPdf = numberOfPdf > 1;
                    } catch (IOException e) {
                        log.error("fail to read pdf:[" + name + "]" + e);
                        // An unreadable PDF is logged and skipped, so it is neither audited nor
                        // embedded.
                        continue;
                    }
                }

                if (imageTypes.contains(fileExt) || imagePdf) {
                    imageAttachInfos.add(attachInfo);
                } else if (textTypes.contains(fileExt) || textPdf) {
                    textAttachInfos.add(attachInfo);
                }
            }
        }
    }

    private void afterExecuteBillAudit(List<BillAuditResult> results) {
        // Retry info is written before risk prediction, so a failure during risk prediction does
        // not undo the retry record.
        setRetryInfo(results);
        setRiskItem(results);
    }

    private void setRetryInfo(List<BillAuditResult> results) {
        // One failed result is enough: the record is reloaded with RetryOrmHelper's property set
        // and saved as a retry entry. When every result succeeded, the retry entry is deleted
        // instead. Only failures on the save path are caught here; a failed delete propagates to
        // process.
        boolean anyFail = results.stream().anyMatch(r -> !r.isSuccess());

        if (anyFail) {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.billAuditPk, "fgptas_billaudit",
                        RetryOrmHelper.SELECT_PROPERTIES_BILL_AUDIT);
                RetryOrmHelper.save(obj);
            } catch (Exception e) {
                log.error("fail to write retry info " + e);
            }
        } else {
            RetryOrmHelper.delete(this.billAuditPk);
        }
    }

    private void setRiskItem(List<BillAuditResult> results) {
        // Builds the attachment summary from output_tag and ocr_output_tag, then calls
        // GaiPromptService.syncCall once per risk row and writes riskresponse_tag with riskstatus
        // "1" on success or "0" on failure. All rows are saved in one call at the end.
        log.info("准备进行风险审核：" + results);
        StringBuilder attachSummaryBuilder = new StringBuilder();

        if (FGPTASAuditStatus.SUCCESS.getKey().equals(billAudit.getString("runtimestatus"))) {
            // 附件审核成功的不一定都会有要素，拼一个换行，方便后面有空判断
            attachSummaryBuilder.append(billAudit.getString("output_tag")).append("\n");
        }
        if (OcrStatus.SUCCESS.getKey().equals(billAudit.getString("ocr_status"))) {
            attachSummaryBuilder.append(billAudit.getString("ocr_output_tag"));
        }

        // A whitespace-only summary counts as blank, so risk prediction is skipped when neither
        // status is SUCCESS.
        if (StringUtils.isBlank(attachSummaryBuilder)) {
            return;
        }

        FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
        log.info(String.format("rag status:%s, ocr status:%s", ragStatus, ocrStatus));
        // 要素提取与OCR均完成后才进行风险预测
        if (!(FGPTASAuditStatus.isFinished(ragStatus) && OcrStatus.isFinished(ocrStatus, billAudit.getString("ocr_error")))) {
            log.info("未完成要素提取无法进行风险预测");
            return;
        }

        String attachSummary = attachSummaryBuilder.toString();

        // 各审核结果都未变化时，跳过已完成的风险项
        boolean nonChanged = results.stream().noneMatch(BillAuditResult::isChanged);

        // Rows are changed in place on the shared record and persisted only by the final save.
        DynamicObjectCollection riskEntry = billAudit.getDynamicObjectCollection("riskentry");
        for (DynamicObject riskItem : riskEntry) {
            String riskStatus = riskItem.getString("riskstatus");
            // When no result reports a change, rows already at "1" are kept as they are; rows at
            // "0" are retried on every run. For example, with rows [1, 0] and no change, only the
            // second row calls the service.
            if (nonChanged && "1".equals(riskStatus)) {
                continue;
            }
            String itemName = riskItem.getString("item_name");
            String itemRule = riskItem.getString("item_rule");
            String multiField = riskItem.getString("multi_field");

            String billSummary = "";
            if (StringUtils.isNotBlank(multiField)) {
                try {
                    // billSummary stays empty when no multi_field is set, so v1 is sent as an
                    // empty string.
                    billSummary = DynamicObjectUtil.toDisplayName(multiField, entityNumber, billPK);
                } catch (Exception ex) {
                    // 容错：单据字段变更或丢失时跳过该风险项
                    log.error(itemName, ex);
                    continue;
                }
            }

            DynamicObject configEntity = auditConfig.getConfigDyo();
            // Id of the risk prompt from the config; a pk that is not numeric gives 0.
            long promptRisk = NumberUtils.toLong(configEntity.getDynamicObject("prompt_risk").getPkValue() + "", 0);

            Map<String, String> variableMap = new HashMap<>();
            variableMap.put("v1", billSummary);
            variableMap.put("v2", attachSummary);
            // The argument order is prompt id, item rule, then the variable map that supplies v1
            // (bill fields) and v2 (attachment summary).
            Object[] params = {promptRisk, itemRule, variableMap};
            Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPromptService", "syncCall", params);

            // A null reply marks the row "0" with a fixed message, so the next run tries it again.
            if (gptResult == null) {
                log.error(itemRule + "result: gptcall response is null");
                riskItem.set("riskresponse_tag", "GaiPromptService.syncCall answered nothing.");
                riskItem.set("riskstatus", "0");
                continue;
            }


            // Serializing to JSON and parsing it back gives a JSONObject whatever type the service
            // returned.
            String jsonString = JSON.toJSONString(gptResult);
            JSONObject gptJsonObject = JSON.parseObject(jsonString);
            if ("0".equals(gptJsonObject.get("errCode"))) {
                //风险项回写
                String llmValue = ((Map) gptJsonObject.get("data")).get("llmValue") + "";
                // Strips the markers that renderLLMValue removes before the answer is stored on
                // the row.
                llmValue = renderLLMValue(llmValue);
                riskItem.set("riskresponse_tag", llmValue);
                riskItem.set("riskstatus", "1");
            } else {
                log.error(itemRule + ", gptcall response:" + jsonString);
                riskItem.set("riskresponse_tag", jsonString);
                riskItem.set("riskstatus", "0");
            }
        }

        // One save for all rows, made in a new transaction apart from any transaction the caller
        // has open.
        saveRequiresNew(new DynamicObject[]{billAudit});
    }

    public boolean embedding() {
        // This local shadows the field; it comes from the record's entityid and is only used in
        // the error log.
        long billPK = billAudit.getLong("entityid");
        FGPTASAuditStatus runtimeStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // An unknown runtimestatus returns false before the try, so nothing is saved on that path.
        if (runtimeStatus == null) {
            return false;
        }
        // 检查附件以决定是否需要进行向量化的流程处理
        try {
            log.info(String.format("附件审核进入向量化流程，当前【billno=%s, runtimestatus=%s】",
                    billAudit.getString("billno"), runtimeStatus.name()));
            // Returns true when embedding is finished or there is nothing to embed, and false
            // while it is pending or blocked.
            return syncGaiRepo();
        } catch (Exception e) {
            log.error(String.format("单据%s_%s同步GPT知识库异常", entityNumber, billPK), e);
            throw e;
        } finally {
            // The finally block saves the record even when syncGaiRepo throws, so status changes
            // that syncGaiRepo set without saving are still persisted.
            saveRequiresNew(new DynamicObject[]{billAudit});
        }
    }

    /**
     * 同步GPT知识库
     *
     * @return
     */
    private boolean syncGaiRepo() {
        // Only the text list "1" is embedded. No text files leads to NO_ATTACHMENT. Otherwise an
        // existing repository whose index method differs from the config is dropped and rebuilt,
        // an existing matching one has its files synced and its status mapped, and a missing one
        // is created.
        String billAuditNo = billAudit.getString("billno");

        List<Map<String, Object>> attachInfos = attachInfosByType.get("1");
        // With no text attachments the run counts as done: the status becomes NO_ATTACHMENT and
        // any linked repository is removed.
        if (attachInfos == null || attachInfos.isEmpty()) {
            log.error(String.format("附件审核%s关联的单据%s都不符合附件规范，无法进行向量化。", billAuditNo, this.billPK));
            // 附件调整后的处理规则
            DynamicObject gaiRepo = billAudit.getDynamicObject("gairepo");
            // 删除repo,如果存在
            billAudit.set("runtimestatus", FGPTASAuditStatus.NO_ATTACHMENT.getKey());
            if (gaiRepo != null) {
                billAudit.set("gairepo", null);
                // The record is detached and saved before the repository is deleted, so the stored
                // record never points at a repository that is already gone.
                billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
                long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");
                Object[] params = {repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoById", params);
            }
            return true;
        }

        // 配置错误状态，跳过向量化流程
        if (FGPTASAuditStatus.FGPTAS_CONFIG_ERROR == FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"))) {
            // Returns without saving here; the finally block in embedding saves the record.
            return false;
        }

        DynamicObject gaiRepo = billAudit.getDynamicObject("gairepo");
        DynamicObject auditConfigDyo = auditConfig.getConfigDyo();


        // Holds the repository info fetched below so the status can be read again without a second
        // query when no files change.
        Map<String, Object> repoInfo = new HashMap<>(8);
        // 同步附件
        if (gaiRepo != null) {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "", 0);
            // 索引方式变更，需要重新建立知识库
            String curMethod = auditConfigDyo.getString("index_method");
            // The identity function returns the whole info map, which supplies both indexMethod
            // and status.
            repoInfo = queryRepoInfo(repoId, data -> data);
            String oldMethod = repoInfo.get("indexMethod") + "";
            // For example, config index method "A" against repository method "B" deletes the
            // repository and falls through to the create branch with status NEW.
            if (!curMethod.equals(oldMethod)) {
                log.warn(String.format("索引方式发生了变化，需要删除并创建重新创建知识库。%s --> %s", oldMethod, curMethod));
                billAudit.set("gairepo", null);
                billAudit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
                billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
                // 移除其关联repo
                Object[] params = {repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoById", params);
                // 跳过repo check，作为新repo处理
                gaiRepo = null;
            }
        }


        if (gaiRepo != null) {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");

            boolean repoChanged = syncAttachmentInfo(attachInfos, repoId);

            // The status is queried again only after files were added or removed; otherwise the
            // status cached in repoInfo is used.
            Object status = repoChanged ? queryRepoInfo(repoId, data -> data.get("status")) : repoInfo.get("status");
            GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(status + "");
            FGPTASAuditStatus billAuditStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
            if (repoStatus == GaiRepoStatus.SUCCESS) {
                log.info(String.format("附件审核%s向量化已完成。", billAuditNo));
                // 仅在知识库有变化或处于新建、向量化中状态时，置为GPT审核中
                if (repoChanged || FGPTASAuditStatus.NEW == billAuditStatus || FGPTASAuditStatus.EMBEDDING_PROCESSING == billAuditStatus) {
                    billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
                }
                // Returns true without saving; the status change is persisted by embedding's
                // finally block.
                return true;
            } else if (repoStatus == GaiRepoStatus.RUNNING || repoStatus == GaiRepoStatus.NEW) {
                billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            } else if (repoStatus == GaiRepoStatus.FAIL) {
                billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
            }
        } else {
            // 创建repo
            long repoId = NumberUtils.toLong(createRepo(attachInfos, billAudit) + "", 0);
            if (repoId != 0) {
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
                billAudit.set("gairepo", repo);
                billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            }
        }
        // 保存状态，向量化尚未完成
        billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
        return false;
    }


    private Object createRepo(List<Map<String, Object>> attachInfos, DynamicObject billAudit) {
        // Creates a "qa" repository named and described as the prefix plus the bill number, using
        // the configured index method, the organization from getUseOrg and every text attachment.
        DynamicObject configDyo = auditConfig.getConfigDyo();
        String indexMethod = configDyo.getString("index_method");
        Map<String, Object> paramsMap = new HashMap<>();
        String billno = billAudit.getString("billno");
        String prefix = ResManager.loadKDString("附件审核_", "FGPTASAuditHelper_1", "fi-fgptas-business");
        paramsMap.put("desc", prefix + billno);
        paramsMap.put("indexMethod", indexMethod);
        paramsMap.put("name", prefix + billno);
        paramsMap.put("type", "qa");
        paramsMap.put("useOrg", getUseOrg(billAudit));

        paramsMap.put("fileInfos", getFileInfos(attachInfos, null));
        String paramJson = SerializationUtils.toJsonString(paramsMap);
        Object[] params = {paramJson};
        log.info("调用GaiRagService#createRepo，请求参数" + paramJson);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiRagService", "createRepo", params);
        log.info("调用GaiRagService#createRepo，返回结果" + result);
        // A missing status becomes the string "null", which is not blank and does not parse as
        // true, so it throws just as "false" does.
        if (StringUtils.isNotBlank(result.get("status") + "") &&
                !Boolean.parseBoolean(result.get("status") + "")) {
            String error = ResManager.loadKDString("创建知识库失败。", "FGPTASAuditHelper_2", "fi-fgptas-business");
            throw new RuntimeException(error + result);
        }
        // Returns the service's data value, which syncGaiRepo reads as the new repository id.
        return result.get("data");
    }

    private long getUseOrg(DynamicObject billAudit) {
        // The config's userkey names the user field on the bill. The main organization of that
        // user is used first, then that of the configured fgptasuser, and finally the root
        // organization when both give 0.
        String userkey = auditConfig.getConfigDyo().getString("userkey");
        DynamicObject user = QueryServiceHelper.queryOne(entityNumber, userkey, new QFilter[]{new QFilter("id", "=", billAudit.getLong("entityid"))});

        List<Long> userIds = new ArrayList<>(1);
        userIds.add(user.getLong(userkey));
        long mainOrg = getMainOrg(userIds);
        // 空则取专属人员
        if (mainOrg == 0L) {
            user = auditConfig.getConfigDyo().getDynamicObject("fgptasuser");
            userIds = new ArrayList<>(1);
            userIds.add(user.getLong("id"));
            mainOrg = getMainOrg(userIds);
        }

        return mainOrg == 0L ? OrgUnitServiceHelper.getRootOrgId() : mainOrg;
    }

    private long getMainOrg(List<Long> userIds) {
        // Takes the first non-part-time entry of the first user's positions and returns its
        // department id. Any exception, including an empty list, is logged and returns 0, which
        // callers treat as not found.
        try {
            List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
            Map<String, Object> userDyo = userPositionList.get(0);
            List<Map<String, Object>> depsMap = (List<Map<String, Object>>) userDyo.get("entryentity");
            // 取一个主职
            return depsMap.stream()
                    .filter(m -> !Boolean.parseBoolean(m.get("ispartjob") + ""))
                    .map(m -> ((DynamicObject) m.get("dpt")).getLong("id"))
                    .findFirst().orElse(0L);
        } catch (Exception e) {
            log.error("获取主职失败" + e);
            return 0;
        }
    }

    private List<Map<String, Object>> getFileInfos(List<Map<String, Object>> attachInfos, Set<String> excludePaths) {
        // An empty input is returned as the same list instance rather than a copy.
        if (attachInfos.isEmpty()) {
            return attachInfos;
        }
        List<Map<String, Object>> props = new ArrayList<>(attachInfos.size());
        for (Map<String, Object> attachInfo : attachInfos) {
            Map<String, Object> fileInfo = new HashMap<>(4);
            Object path = attachInfo.get("relativeUrl");
            // Paths already present in the repository are skipped, so syncAttachmentInfo uploads
            // only new or re-added files.
            if (excludePaths != null && excludePaths.contains(path)) {
                continue;
            }
            fileInfo.put("fileName", attachInfo.get("name"));
            String type = attachInfo.get(ATT_TYPE) + "";
            // The extension "txt" is sent as file type "text"; other extensions are passed
            // unchanged.
            type = "txt".equalsIgnoreCase(type) ? "text" : type;
            fileInfo.put("fileType", type);
            fileInfo.put("filePath", path);
            fileInfo.put("fileSize", attachInfo.get(ATT_SIZE));
            props.add(fileInfo);
        }

        return props;
    }

    private <T> T queryRepoFilesInfo(Object repoId, Function<List<Map<String, Object>>, T> function) {
        // On a true status the data is serialized and parsed back into a plain List before the
        // function is applied; any other status logs the reply and throws with the whole result.
        Object[] params = {repoId};
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiRagService", "queryRepoFilesInfo", params);

        if (Boolean.parseBoolean(result.get("status") + "")) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result.get("data")), List.class);
            return function.apply(data);
        } else {
            log.error("请求GPT平台失败" + SerializationUtils.toJsonString(result));
            throw new RuntimeException(result.toString());
        }
    }

    public <T> T queryRepoInfo(Object repoId, Function<Map<String, Object>, T> function) {
        // Same flow as queryRepoFilesInfo, but for a single repository's info map; callers pass a
        // function that picks out the field they need.
        Object[] params = {repoId};
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiRagService", "queryRepoInfo", params);

        if (Boolean.parseBoolean(result.get("status") + "")) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result.get("data")), Map.class);
            return function.apply(data);
        } else {
            log.error("请求GPT平台失败" + SerializationUtils.toJsonString(result));
            throw new RuntimeException(result.toString());
        }
    }

    /**
     * 同步附件信息
     *
     * @param attachInfos
     * @param repoId
     * @return true 则有删除或者新增，否则返回false，代表repo不用刷新
     */
    private boolean syncAttachmentInfo(List<Map<String, Object>> attachInfos, long repoId) {
        // Compares repository files with the current attachments by path. For example: repo files
        // A (ok), B (status in FAIL_FILE) and C; attachments A, B and D. That deletes B and C,
        // keeps {A}, and adds B and D, so the method returns true.
        Set<Long> deleteIds = new HashSet<>(8);
        Set<String> existPaths = new HashSet<>(8);
        boolean changed = false;

        // The lambda fills deleteIds and existPaths as side effects; its return value is not used.
        queryRepoFilesInfo(repoId, data -> {
            for (Map<String, Object> datum : data) {
                long filePK = NumberUtils.toLong(datum.get("fileId") + "", 0);
                String filePath = (String) datum.get("filePath");

                String fileStatus = (String) datum.get("fileStatus");
                // By default a repository file is deleted; it is kept only when a matching
                // attachment exists and its status is not in FAIL_FILE.
                boolean needDelete = true;
                for (Map<String, Object> attachInfo : attachInfos) {
                    String relativeUrl = (String) attachInfo.get("relativeUrl");
                    if (StringUtils.isNotBlank(relativeUrl) && relativeUrl.equals(filePath)) {
                        // 找到了
                        needDelete = FAIL_FILE.contains(fileStatus);
                        break;
                    }
                }
                if (needDelete) {
                    deleteIds.add(filePK);
                } else {
                    existPaths.add(filePath);
                }
            }
            return null;
        });

        if (!deleteIds.isEmpty()) {
            changed = true;
            Map<String, Object> deleteParam = new HashMap<>();
            deleteParam.put("repoId", repoId);
            deleteParam.put("fileIds", deleteIds);
            String deleteJson = SerializationUtils.toJsonString(deleteParam);
            log.info("调用GaiRagService#deleteRepoFiles，请求参数" + deleteJson);
            // The deletion is sent as a JSON string holding the repository id and the file ids.
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                    "deleteRepoFiles", deleteJson);
            log.info("调用GaiRagService#deleteRepoFiles结束，返回结果" + SerializationUtils.toJsonString(result));
        }

        // Every attachment whose path is not in existPaths is added.
        List<Map<String, Object>> addAttach = getFileInfos(attachInfos, existPaths);
        if (!addAttach.isEmpty()) {
            changed = true;
            Map<String, Object> addParam = new HashMap<>();
            addParam.put("repoId", repoId);
            addParam.put("fileInfos", addAttach);
            String addJson = SerializationUtils.toJsonString(addParam);
            log.info("调用GaiRagService#addRepoFiles，请求参数" + addJson);
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                    "addRepoFiles", addJson);
            log.info("调用GaiRagService#addRepoFiles结束，返回结果" + SerializationUtils.toJsonString(result));
        }

        return changed;
    }

    /**
     * @param forced 是否强制
     * @return GPT总结是否成功，无需总结时返回true
     */
    public boolean attachmentAudit(boolean forced) {
        // Returns false for missing input or when both GPT attempts fail. Returns true when there
        // is nothing to do: no attachment, an earlier SUCCESS without forced, or a repository that
        // is not ready.
        if (billAuditPk == null
                || StringUtils.isBlank(entityNumber)) {
            log.error(String.format("无法继续附件审核，入参：pks:%s, entityNumber:%s。",
                    billAuditPk == null ? "null" : billAuditPk,
                    entityNumber));
            return false;
        }

        // This local shadows the field of the same name. The bill audit is the field itself, so the helper and its
        // strategies go on with the record saved here.
        DynamicObject auditConfig = this.auditConfig.getConfigDyo();
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // forced bypasses only the SUCCESS skip; NO_ATTACHMENT always ends here.
        if (status == FGPTASAuditStatus.NO_ATTACHMENT || (!forced && status == FGPTASAuditStatus.SUCCESS)) {
            log.info(String.format("附件审核-RAG%s已完成，不再进行总结。", this.billAuditPk));
            return true;
        }

        // disable stays true when the repository id is 0 or the status query throws, so those
        // cases also return true.
        boolean disable = true;
        Object pkValue = billAudit.getDynamicObject("gairepo").getPkValue();
        long repoId = NumberUtils.toLong(pkValue + "", 0);
        if (repoId != 0) {
            try {
                Object s = queryRepoInfo(repoId, data -> data.get("status"));
                GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(s + "");
                disable = repoStatus != GaiRepoStatus.SUCCESS;
            } catch (Exception e) {
                log.error(e);
            }

        }
        if (disable) {
            log.error(String.format("%s当前状态%s不能进行GPT总结或者不需要总结。", this.billAuditPk, status.name()));
            return true;
        }


        // Matches an enabled audit config for this entity; it is checked again before each
        // attempt, so disabling the config stops further retries.
        QFilter qfilter = new QFilter("entityobject", "=", this.entityNumber)
                .and(new QFilter("enable", "=", "1"));
        String entityId = billAudit.getString("entityid");
        // This local shadows the field and is used only in the log line.
        String entityNumber = billAudit.getString("entityobject.number");
        // GPT_AUDIT_PROCESSING is saved before the call, so other readers see the run in progress.
        billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
        // 状态回写，及时更新业务状态。
        billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
        log.info(String.format("单据%s-%s将发起PT调用", entityId, entityNumber));

        int count = 0;
        boolean gptSuccess = false;
        // count++ < 2 allows attempts at count 0 and 1, so at most two calls. If the config is
        // disabled before the first call, gptSuccess stays false and the status becomes GPT_ERROR.
        while (count++ < 2 // 最大调用2次
                && QueryServiceHelper.exists("fgptas_auditconfig", qfilter.toArray())
                && !gptSuccess) {// 开启了审核 且没有成功
            gptSuccess = gptCall(auditConfig, billAudit);
        }

        if (gptSuccess) {
            // The final status is saved in its own transaction; gptCall wrote output_tag to the
            // same record, so that is saved too.
            billAudit.set("runtimestatus", FGPTASAuditStatus.SUCCESS.getKey());
        } else {
            billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_ERROR.getKey());
        }
        // 状态回写，及时更新业务状态。
        saveRequiresNew(new DynamicObject[]{billAudit});
        return gptSuccess;
    }

    protected boolean gptCall(DynamicObject auditConfig, DynamicObject billAudit) {
        // Builds a request with the configured prompt, the record's element text as input, an
        // empty variable map, the linked repository as the only repo id, and the session id pk +
        // "#pre". On an answer it sets output_tag but does not save; the caller saves.
        Object pkValue = billAudit.getPkValue();

        long promptId = auditConfig.getLong("prompt.id");
        // Returns false when no prompt is configured, without calling the service.
        if (promptId == 0L) {
            log.error("单据审核配置表没有配置提示器");
            return false;
        }

        String input = billAudit.getString("element");

        Map<String, String> variableMap = new HashMap<>();

        // 知识库
        List<Long> repoIds = Collections.singletonList(billAudit.getLong("gairepo.id"));

        Map<String, Object> params = new HashMap<>();
        params.put("chatSessionId", pkValue + "#pre");
        params.put("promptId", promptId);
        params.put("input", input);
        params.put("varParams", variableMap);
        params.put("repoIds", repoIds);

        String paramJson = SerializationUtils.toJsonString(params);
        String llmValue = syncCallUseDynamicRepo(paramJson);

        // A blank or null reply counts as failure, so attachmentAudit may try again.
        if (StringUtils.isBlank(llmValue)) {
            log.error(String.format("GPT开发平台：附件审核-%s的预提问%s得不到回复。", pkValue, input));
            return false;
        }

        billAudit.set("output_tag", llmValue);
        return true;
    }

    private String syncCallUseDynamicRepo(String paramJson) {
        // Any failure becomes null: a status that is not true, missing data, a blank llmValue, or
        // an exception, which is logged.
        try {
            long startTime = System.currentTimeMillis();
            log.info("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo请求参数：" + paramJson);
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPromptService", "syncCallUseDynamicRepo", paramJson);

            log.warn("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo响应耗时：" + (System.currentTimeMillis() - startTime) + "毫秒，响应：" + result);

            // The reply's status is cast to boolean, so it must be a Boolean; any other type
            // throws and is caught below.
            boolean gptSuccess = (boolean) result.get("status");
            Map<String, Object> data = (Map<String, Object>) result.get("data");

            if (!gptSuccess
                    || data == null
                    || StringUtils.isBlank(data.get("llmValue") + "")) {
                return null;
            }

            return renderLLMValue(data.get("llmValue") + "");
        } catch (Exception e) {
            log.error("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo异常:", e);
        }
        return null;
    }

    public static DynamicObject[] saveRequiresNew(DynamicObject[] audits) {
        // Saves in a new transaction independent of the caller's. On failure the transaction is
        // marked for rollback and the exception is rethrown; callers take element [0] of the
        // returned array as the refreshed record.
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.FGPTASAuditHelper.saveRequiresNew")) {
            try {
                return (DynamicObject[]) SaveServiceHelper.save(audits);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 申请锁
     *
     * @param pk
     * @param billNo
     * @return true 申请锁成功
     */
    private static boolean require(DataMutex dataMutex, String pk, String billNo) {
        // Requests one strict lock on the audit record. It returns true only when the result holds
        // true for this pk; a missing entry counts as not locked.
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }

    /**
     * 释放锁
     *
     * @param pk
     * @param billNo
     * @return true 释放锁成功
     */
    private static boolean release(DataMutex dataMutex, String pk, String billNo) {
        // Uses exactly the same parameters as require so it addresses the same lock; process
        // ignores the returned flag.
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }

    /**
     * 处理llmValue
     *
     * @param llmValue
     * @return 处理后的llmValue
     */
    public static String renderLLMValue(String llmValue) {
        // A null input becomes the string "null". Next, spans between runs of five or more '#' and
        // <sup> elements are removed non-greedily. For example, "ok#####x#####!" gives "ok!" and
        // "a<sup>1</sup>b" gives "ab".
        llmValue = llmValue + "";
        // '.' does not match line breaks, so a marked span that crosses a line break is left in
        // place.
        llmValue = llmValue.replaceAll("#{5,}.*?#{5,}", "");
        llmValue = llmValue.replaceAll("<sup>.*?</sup>", "");
        return llmValue;
    }
}
