/*
 * Fills a bill audit's OCR entry rows from image attachments and then asks a language model to
 * read each recognised image. excludeAttachment drops rows whose attachment is gone and skips
 * images already recognised (status 10), bindAttachment adds rows for new images and keeps only
 * those in a retry status, enhance calls the OCR helper per image, afterEnhance writes each
 * response into its row, and gptCall sends each status-10 row's text to GaiPromptService. The
 * rows, the record's ocr_status and ocr_error, and the attachOcrList buffer carry state between
 * steps.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fgptas.business.audit.BaiduOcrResultStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class OcrBillAudit extends AbsBillAudit{

    private static final Log log = LogFactory.getLog(OcrBillAudit.class);
    {
        // Set in an instance initializer so it is in place before processBillAudit reads it.
        this.type = "2";
    }
    // 本地OCR临时存放集合，最终存放到ocrentry
    private final List<AttachOcr> attachOcrList = new ArrayList<>();

    // 剔除不需要的附件，包括已被删掉的和已识别完成的
    @Override
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
        // 删除多余的ocr条目，并从附件中剔除已识别完成的图片
        if (attachInfos == null || attachInfos.isEmpty()) {
            log.error("no image attachment");
            result.setError(AuditErrorCode.NO_ATTACHMENT);
            // 如果没有图片，所有ocr条目全部删掉
            attachInfos = new ArrayList<>(0);
        }

        // Attachment ids are parsed from their string form; a missing or non-numeric attPkId
        // becomes 0. Example: attachments 5 and 7 with rows for 5 (status 10) and 9 leave row 9
        // removed, attachment 5 dropped from the list, and only 7 to process.
        Set<Long> pkFromAttachInfos = attachInfos.stream().map(a -> NumberUtils.toLong(a.get("attPkId") + "", 0)).collect(Collectors.toSet());
        DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
        Iterator<DynamicObject> iterator = ocrEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject ocr = iterator.next();
            long attPK = ocr.getLong("attpk");
            String status = ocr.getString("status");

            if (!pkFromAttachInfos.contains(attPK)) {
                // 删除已不存在的附件对应的条目
                iterator.remove();
                continue;
            }
            // Only rows already recognised (status 10) take their attachment out of the shared
            // list; rows in any other status keep it for the later steps.
            if (!"10".equals(status)) {
                continue;
            }
            // 剔除已识别完成的附件
            attachInfos.removeIf(a -> NumberUtils.toLong(a.get("attPkId") + "", 0) == attPK);
        }
    }

    // 绑定需要的附件，包括未绑定的、需要重新识别的
    @Override
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {
        // 为未绑定的附件补充ocr条目，只保留需要处理的图片，若有未处理完成的，更新ocr-status并保存

        DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
        // 为未绑定的附件补充条目
        Set<Long> pkFromCollection = ocrEntry.stream().map(o -> o.getLong("attpk")).collect(Collectors.toSet());
        // Rows are matched by attachment id, so an attachment that already has a row, whatever its
        // status, gets no second one.
        attachInfos.stream()
                .filter(attachInfo -> !pkFromCollection.contains(NumberUtils.toLong(attachInfo.get("attPkId") + "", 0)))
                .forEach(attachInfo -> {
                    DynamicObject ocr = ocrEntry.addNew();
                    ocr.set("attpk", attachInfo.get("attPkId"));
                    ocr.set("attachname", attachInfo.get("name"));
                    ocr.set("relativepath", attachInfo.get("relativeUrl"));
                    ocr.set("attachurl", attachInfo.get("url"));
                    ocr.set("status", "1");
                });
        // 收集处于重新调用状态的附件
        pkFromCollection.clear();
        // The id set is reused: after clearing, it holds the ids of rows whose status is in
        // RETRY_OCR, and the removeIf below keeps in the shared list only those attachments, which
        // enhance will send to OCR.
        ocrEntry.stream().filter(o -> BaiduOcrResultStatus.RETRY_OCR.contains(o.getString("status"))).map(o -> o.getLong("attpk")).forEach(pkFromCollection::add);
        // 只保留需要重新识别的附件
        attachInfos.removeIf(a -> !pkFromCollection.contains(NumberUtils.toLong(a.get("attPkId") + "", 0)));
        if (attachInfos.isEmpty()) {
            log.info("the image attachments are ready.");
        } else {
            // When images remain, the record is marked running and saved at once in a separate
            // transaction, and billAudit is replaced by the returned copy so later steps and the
            // final save work on it.
            billAudit.set("ocr_status", OcrStatus.RUNNING.getKey());
            billAudit = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{billAudit})[0];
        }
    }

    // 逐个附件调用ocr，耗时操作
    @Override
    public void enhance(List<Map<String, Object>> attachInfos) {
        // 一个元素是一个ocr结果
        for (Map<String, Object> attachInfo : attachInfos) {
            // Each image is handled alone; a failure on one is turned into an error response
            // below, so the rest are still sent and the step itself does not throw.
            try {
                // 调用百度ocr开始
                Map<String, Object> ocrResult = BaiDuRequestHelper.getOcr(attachInfo.get("relativeUrl") + "", attachInfo.get("type") + "");
                AttachOcr attachOcr = new AttachOcr(attachInfo, ocrResult);
                attachOcrList.add(attachOcr);
            } catch(Exception e){
                Map<String, Object> ocrResult = new HashMap<>(2);
                ocrResult.put("error_code", "unexpected and throw");
                ocrResult.put("error_description", e.getMessage());
                AttachOcr attachOcr = new AttachOcr(attachInfo, ocrResult);
                attachOcrList.add(attachOcr);
            }
        }
    }

    // 将增强后的结果数据写入ocr条目
    @Override
    protected void afterEnhance() {
        // Nothing was sent to OCR in this run, so the rows keep their earlier status and response.
        if (attachOcrList.isEmpty()) {
            return;
        }
        DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
        log.info("ocrEntry size:" + ocrEntry.size());
        for (AttachOcr attachOcr : attachOcrList) {
            fillEntry(ocrEntry, attachOcr);
        }
        attachOcrList.clear();
    }

    /**
     * Matches rows by relativepath as text, not by attachment id, and updates every row whose path
     * equals the attachment's relativeUrl.
     */
    private void fillEntry(DynamicObjectCollection ocrEntry, AttachOcr attachOcr) {
        for (DynamicObject ocr : ocrEntry) {
            Object relativePath = ocr.get("relativepath");
            Object path = attachOcr.attachInfo.get("relativeUrl");

            if (!StringUtils.equals(relativePath + "", path + "")) {
                continue;
            }

            Map<String, Object> ocrResult = attachOcr.ocrResult;
            String status;
            int diff = 0;
            // Status 0 marks a failed or empty recognition and 10 a usable one; excludeAttachment
            // and gptCallOne act only on 10.
            if (BaiDuRequestHelper.isError(ocrResult)) {
                // 识别出错，状态置为0
                status = "0";
            } else {
                // 解析结果
                List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) ocrResult.get("words_result");
                int num = NumberUtils.toInt(ocrResult.get("words_result_num") + "", 0);
                if (num == 0) {
                    status = "0";
                } else {
                    status = "10";
                    // unknowncount is the number of words_result items without a result key, but
                    // only when at least one item has one. Example: words_result_num 5 with 3
                    // result items gives 2; with none it gives 0.
                    int realNum = wordsResult.stream().filter(r -> r.containsKey("result")).mapToInt(r -> 1).sum();
                    if (realNum == 0) {
                        diff = 0;
                    } else {
                        diff = num - realNum;
                    }
                }
            }

            // 保存识别结果
            ocr.set("ocrresponse_tag", SerializationUtils.toJsonString(ocrResult));
            ocr.set("status", status);
            ocr.set("unknowncount", diff);
        }
    }

    // 对全部ocr结果调用大模型
    @Override
    public void gptCall() {

        boolean success = OcrStatus.SUCCESS.getKey().equals(billAudit.getString("ocr_status"));

        if (context.isForced() || !success) {
            // 如果不是强制刷新，且之前已经识别完图片了，就直接退出
            DynamicObject configEntity = context.getAuditConfig().getConfigDyo();
            // A missing prompt, or its missing pk, parses to 0 and is treated as not configured.
            DynamicObject promptImgDyo = configEntity.getDynamicObject("prompt_img");
            long promptImg = promptImgDyo == null ? 0 : NumberUtils.toLong(promptImgDyo.getPkValue() + "", 0);
            if (promptImg == 0) {
                // 至少保证ocr的提示词要配置好，否则直接配置错误
                result.setError(AuditErrorCode.NO_OCR_PROMPT);
                log.error(configEntity.getString("name") + "[prompt_img] is not configured");
            } else {
                gptCallOne(billAudit);
                // Set whenever gptCallOne returns, even if it recorded errors for some rows;
                // beforeFailureReturn and beforeFinally may overwrite it afterwards.
                billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
            }
        }
    }

    /**
     * Calls the model once per status-10 row, collecting successful answers and per-attachment
     * problems in two joiners; rows that fail or are skipped do not stop the others.
     */
    private void gptCallOne(DynamicObject billAudit) {
        DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");

        StringJoiner gptBackResult = new StringJoiner("\n");
        StringJoiner errorInfo = new StringJoiner("\n");
        int count = 1;
        for (DynamicObject ocr : ocrEntry) {
            StringJoiner sj = new StringJoiner("\n");
            String status = ocr.getString("status");
            String curAttachName = ocr.getString("attachname");

            if (!"10".equals(status)) {
                errorInfo.add(curAttachName + " has no ocr result.");
                // skip
                continue;
            }
            String title = String.format(ResManager.loadKDString("附件%1$s的信息：", "OcrBillAudit_2",
                    "fi-fgptas-business"), count++);
            String response = ocr.getString("ocrresponse_tag");

            Map<String, Object> res = SerializationUtils.fromJsonString(response, LinkedHashMap.class);
            List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) res.get("words_result");
            wordsResult = Optional.ofNullable(wordsResult).orElseGet(ArrayList::new);
            // Prefers words_result items that carry a result key; only when there are none does it
            // fall back to items with a words key, matching the two paths named in the error text
            // below.
            List<Map<String, Object>> ocrResult = wordsResult.stream().filter(wr -> wr.containsKey("result")).collect(Collectors.toList());
            ocrResult = ocrResult.isEmpty() ? wordsResult.stream().filter(wr -> wr.containsKey("words")).collect(Collectors.toList()) : ocrResult;
            // An empty selection is recorded as a problem, but the row is still sent to the model
            // with an empty list after its title.
            if (ocrResult.isEmpty()) {
                errorInfo.add(curAttachName + " has ocr result but invalid{valid paths: $.words_result[*].result/$.words_result[*].words]}");
                // 如果返回值没有有效字段，也判定为无结果
                log.warn(curAttachName + " get ocr successfully but response is invalid");
            }

            sj.add(title + SerializationUtils.toJsonString(ocrResult));

            DynamicObject configEntity = context.getAuditConfig().getConfigDyo();
            long promptImg = NumberUtils.toLong(configEntity.getDynamicObject("prompt_img").getPkValue() + "", 0);

            String v1 = sj.toString();
            String v2 = billAudit.getString("ocr_element");
            v2 = StringUtils.isBlank(v2) ? ResManager.loadKDString("文件中的信息", "AuditConfig_1", "fi-fgptas-business") : v2;

            Map<String, String> variableMap = new HashMap<>();
            variableMap.put("v1", v1);
            variableMap.put("v2", v2);

            log.info("ocr element:" + v2 + ", ocr response:" + v1);

            // The arguments are the prompt pk, a localized output label and the v1/v2 variable
            // map; the call is synchronous and runs once per row.
            Object[] params = {promptImg, ResManager.loadKDString("输出", "OcrBillAudit_1", "fi-fgptas-business"), variableMap};
            Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", params);

            if (gptResult == null) {
                errorInfo.add(curAttachName + " get null from GaiPromptService.syncCall.");
                log.error("ocr name:" + curAttachName + ", gptcall response is null");
                continue;
            }
            String jsonString = JSON.toJSONString(gptResult);
            JSONObject gptJsonObject = JSON.parseObject(jsonString);
            // Only an errCode of "0" counts as success; any other reply is kept whole in the error
            // text.
            if ("0".equals(gptJsonObject.get("errCode"))) {
                String llmValue = ((Map) gptJsonObject.get("data")).get("llmValue") + "";
                llmValue = FGPTASAuditHelper.renderLLMValue(llmValue);
                String attpk = ocr.getString("attpk");
                // Each answer is preceded by an attachmentid line with the row's attpk, so the
                // stored output can be traced back to its image.
                gptBackResult.add("attachmentid：" + attpk);
                gptBackResult.add(llmValue);
            } else {
                errorInfo.add(curAttachName + " GaiPromptService.syncCall:" + jsonString);
                log.error("ocr name:" + curAttachName + ", gptcall response:" + jsonString);
            }
        }
        String gptResult = gptBackResult.toString();
        String error = errorInfo.toString();
        // The joined problems become the result error first; if any model answer came back, the
        // block below clears that error and keeps the problems in ocr_error instead, so a partly
        // successful run counts as success.
        if (StringUtils.isNotBlank(error)) {
            result.setError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(error));
        }
        if (StringUtils.isNotBlank(gptResult)) {
            // 存放大模型结果
            billAudit.set("ocr_output_tag", gptResult);
            result.setChanged(true);
            result.setError(null);
            billAudit.set("ocr_error", error);
        }
    }

    /**
     * 拼接所有识别成功条目的ocr结果。
     */
    public static String joinOcrResponse(DynamicObject billAudit) {
        DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
        StringJoiner sj = new StringJoiner("\n");
        int count = 1;
        // Uses the same status-10 filter, numbering and result-then-words selection as gptCallOne
        // but calls no model; an entry list with no status-10 rows gives an empty string.
        for (DynamicObject ocr : ocrEntry) {
            String status = ocr.getString("status");
            if ("10".equals(status)) {

                String title = String.format(ResManager.loadKDString("附件%1$s的信息：", "OcrBillAudit_2",
                        "fi-fgptas-business"), count++);
                String response = ocr.getString("ocrresponse_tag");

                Map<String, Object> res = SerializationUtils.fromJsonString(response, LinkedHashMap.class);
                List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) res.get("words_result");

                wordsResult = Optional.ofNullable(wordsResult).orElseGet(ArrayList::new);
                List<Map<String, Object>> result = wordsResult.stream().filter(wr -> wr.containsKey("result")).collect(Collectors.toList());
                result = result.isEmpty() ? wordsResult.stream().filter(wr -> wr.containsKey("words")).collect(Collectors.toList()) : result;
                if (result.isEmpty()) {
                    // 如果返回值没有有效字段，也判定为无结果
                    log.warn(ocr.getString("attachname") + " get ocr successfully but response is invalid");
                }

                sj.add(title + SerializationUtils.toJsonString(result));
            }
        }
        return sj.toString();

    }

    @Override
    protected void beforeFailureReturn() {
        // The whole result is stored as JSON, cut to its first 2000 characters, and the record is
        // marked failed; beforeFinally saves it afterwards.
        String errorText = SerializationUtils.toJsonString(result);
        errorText = errorText.length() > 2000 ? errorText.substring(0,2000) : errorText;
        billAudit.set("ocr_error", errorText);
        billAudit.set("ocr_status", OcrStatus.FAIL.getKey());
    }

    @Override
    protected void beforeFinally() {
        if (result.isSuccess()) {
            // Problems kept by a partly successful gptCallOne stay; a blank error is cleared.
            billAudit.set("ocr_error", StringUtils.defaultIfBlank(billAudit.getString("ocr_error"), null));
            billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
        }
        // Saved in a separate transaction whatever the outcome, so a failed status and its error
        // text are persisted too; billAudit is replaced by the saved copy.
        billAudit = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{billAudit})[0];
    }


    /**
     * Pairs the attachment map sent to OCR with its response map, so fillEntry can find the row by
     * the attachment's relativeUrl.
     */
    static class AttachOcr{
        // 请求过去的附件信息
        Map<String, Object> attachInfo;
        // 返回的OCR的信息
        Map<String, Object> ocrResult;

        public AttachOcr(Map<String, Object> attachInfo, Map<String, Object> ocrResult) {
            this.attachInfo = attachInfo;
            this.ocrResult = ocrResult;
        }
    }
}
