/*
 * Fills a report's sections from its template outline. invokeAction loads the report by wordId and
 * the template by modelid from inputData. BLANK then rebuilds one empty content row per outline
 * row and saves. BEGIN walks the content rows, asks the GPT prompt service for each section and
 * saves after each one. BEGIN depends on the content rows lining up by index with the template's
 * outline rows, which a BLANK run on the same template produces.
 */
package kd.fi.fgptas.business.report.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.report.redis.ManualGenReportRedis;

import org.apache.commons.lang3.StringUtils;

/**
 * 报告GPT生成：BLANK按模板大纲重置报告正文，BEGIN逐段调用GPT生成正文
 */
public class ReportGPTAction {
    private static final Log log = LogFactory.getLog(ReportGPTAction.class);

    public void invokeAction(String action, Map<String, String> inputData) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(Long.valueOf(inputData.get("wordId")), "fgptas_report");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(inputData.get("modelid")), "fgptas_fireport_template");
        List<DynamicObject> outlines = model.getDynamicObjectCollection("outlineentry");
        if ("BLANK".equals(action)) {
            DynamicObjectCollection contents = report.getDynamicObjectCollection("contententry");
            // Clearing first drops any earlier text, so the rows match the outline one-to-one and
            // in template order.
            contents.clear();
            for (DynamicObject outline : outlines) {
                DynamicObject content = contents.addNew();
                content.set("outline", outline.getString("outline"));
                content.set("content", "");
            }
            SaveServiceHelper.save(new DynamicObject[]{report});
        } else if ("BEGIN".equals(action)) {
            begin(report, outlines, inputData);
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private void begin(DynamicObject report, List<DynamicObject> outlines, Map<String, String> inputData) {
        String wordId = inputData.get("wordId");
        StringJoiner emptyContent = new StringJoiner(",");
        int size = report.getDynamicObjectCollection("contententry").size();
        for (int i = 0; i < size; i++) {
            DynamicObject content = report.getDynamicObjectCollection("contententry").get(i);
            String outline = content.getString("outline");
            // Row i uses the prompt of outline row i. More content rows than outline rows would
            // throw IndexOutOfBoundsException here.
            String text = gptCall(outlines.get(i).getLong("prompt.id"), outline, inputData.get("orgName"));
            content.set("content", text);
            // Saving inside the loop keeps every finished section even if a later GPT call throws.
            SaveServiceHelper.save(new DynamicObject[]{report});
            if (StringUtils.isBlank(text)) {
                emptyContent.add(outline);
            }
            if ("1".equals(inputData.get("manualGenReport"))) {
                // Progress is the count of sections done, for example "3" after the third, and it
                // is published only when manualGenReport is "1".
                ManualGenReportRedis.setReportProgress(wordId, String.valueOf(i + 1));
            }
        }
        // The titles of blank sections, joined by commas, go back into the caller's map; the value
        // is an empty string when every section got text.
        inputData.put("emptyContent", emptyContent.toString());

        DynamicObject gptLog = BusinessDataServiceHelper.newDynamicObject("fgptas_report_gptlog");
        gptLog.set("word", Long.valueOf(wordId));
        gptLog.set("gptnumber", "GPT-IGPTAction");
        gptLog.set("reportlog", "success");
        gptLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{gptLog});
    }

    /**
     * @return 段落正文，调用失败时为空
     */
    private String gptCall(long promptId, String outline, String orgName) {
        Map<String, String> variableMap = new HashMap<>();
        variableMap.put("v1", orgName);
        variableMap.put("v2", outline);
        // The outline is sent both as a call argument and as variable v2, with the org name as v1.
        Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                promptId, outline, variableMap);
        JSONObject gptJsonObject = JSON.parseObject(JSON.toJSONString(gptResult));
        // Only a reply whose errCode equals the string "0" counts as success. Anything else is
        // logged and yields "", which begin then lists in emptyContent.
        if (gptJsonObject == null || !"0".equals(gptJsonObject.get("errCode"))) {
            log.error(outline + ", gptcall response:" + gptJsonObject);
            return "";
        }
        return gptJsonObject.getJSONObject("data").getString("llmValue");
    }
}
