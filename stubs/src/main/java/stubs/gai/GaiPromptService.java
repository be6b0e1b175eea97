// Stand-in for the AI app's prompt service: a prompt is a gai_prompt row whose template is filled from the call.
package stubs.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiPromptService {

    /** {errCode:"0", data:{llmValue}}, or a non-"0" errCode for an unknown prompt. */
    public Map<String, Object> syncCall(Object promptId, String input, Map<String, String> variables) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter("id", "=", promptId).toArray());
        if (prompt == null) {
            result.put("errCode", "404");
            result.put("errMsg", "prompt " + promptId + " does not exist");
            return result;
        }
        result.put("errCode", "0");
        result.put("data", llmValue(fill(prompt.getString("template"), input, variables)));
        return result;
    }

    /** {status:true, data:{llmValue}} with ${repo} the text of the named bases; status false while one is not ready. */
    public Map<String, Object> syncCallUseDynamicRepo(String json) {
        JSONObject param = JSON.parseObject(json);
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter("id", "=", param.get("promptId")).toArray());
        if (prompt == null) {
            return GaiRagService.answer(false, "prompt " + param.get("promptId") + " does not exist");
        }
        StringJoiner repoText = new StringJoiner("\n");
        for (Object repoId : param.getJSONArray("repoIds")) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter("id", "=", repoId).toArray());
            if (repo == null || !GaiRagService.SUCCESS.equals(repo.getString("status"))) {
                return GaiRagService.answer(false, "repo " + repoId + " is not ready");
            }
            for (DynamicObject file : repo.getDynamicObjectCollection("fileentry")) {
                if ("C".equals(file.getString("filestatus"))) {
                    repoText.add(file.getString("content"));
                }
            }
        }
        Map<String, String> variables = new HashMap<>();
        JSONObject varParams = param.getJSONObject("varParams");
        if (varParams != null) {
            varParams.forEach((k, v) -> variables.put(k, String.valueOf(v)));
        }
        String text = fill(prompt.getString("template"), param.getString("input"), variables).replace("${repo}", repoText.toString());
        return GaiRagService.answer(true, llmValue(text));
    }

    private static String fill(String template, String input, Map<String, String> variables) {
        String text = template == null ? "" : template.replace("${input}", String.valueOf(input));
        if (variables != null) {
            for (Map.Entry<String, String> e : variables.entrySet()) {
                text = text.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        return text;
    }

    private static Map<String, Object> llmValue(String text) {
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", text);
        return data;
    }
}
