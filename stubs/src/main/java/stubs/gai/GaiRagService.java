// Stand-in for the AI app's knowledge base service: bases are gai_repo_info rows whose files are read in the background.
package stubs.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class GaiRagService {
    public static final String NEW = "0", RUNNING = "1", SUCCESS = "2", FAIL = "3";

    private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gai-repo-reader");
        t.setDaemon(true);
        return t;
    });

    public synchronized Map<String, Object> createRepo(String json) {
        JSONObject param = JSON.parseObject(json);
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
        repo.set("name", param.getString("name"));
        repo.set("indexmethod", param.getString("indexMethod"));
        repo.set("useorg", param.get("useOrg"));
        repo.set("status", RUNNING);
        addFiles(repo, param);
        SaveServiceHelper.save(new DynamicObject[]{repo});
        readLater(repo.getPkValue());
        return answer(true, repo.getPkValue());
    }

    public synchronized Map<String, Object> addRepoFiles(String json) {
        JSONObject param = JSON.parseObject(json);
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(param.get("repoId"), "gai_repo_info");
        addFiles(repo, param);
        repo.set("status", RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{repo});
        readLater(repo.getPkValue());
        return answer(true, null);
    }

    public synchronized Map<String, Object> deleteRepoFiles(String json) {
        JSONObject param = JSON.parseObject(json);
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(param.get("repoId"), "gai_repo_info");
        List<Object> ids = param.getJSONArray("fileIds");
        repo.getDynamicObjectCollection("fileentry").removeIf(f -> ids.stream().anyMatch(id -> QFilter.compare(id, f.getPkValue()) == 0));
        SaveServiceHelper.save(new DynamicObject[]{repo});
        return answer(true, null);
    }

    public synchronized Map<String, Object> deleteRepoById(Object repoId) {
        DeleteServiceHelper.delete("gai_repo_info", new QFilter("id", "=", repoId).toArray());
        return answer(true, null);
    }

    public synchronized Map<String, Object> queryRepoInfo(Object repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter("id", "=", repoId).toArray());
        if (repo == null) {
            return answer(false, "repo " + repoId + " does not exist");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("id", repo.getPkValue());
        data.put("name", repo.get("name"));
        data.put("status", repo.get("status"));
        data.put("indexMethod", repo.get("indexmethod"));
        return answer(true, data);
    }

    public synchronized Map<String, Object> queryRepoFilesInfo(Object repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter("id", "=", repoId).toArray());
        if (repo == null) {
            return answer(false, "repo " + repoId + " does not exist");
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject f : repo.getDynamicObjectCollection("fileentry")) {
            Map<String, Object> file = new HashMap<>();
            file.put("fileId", f.getPkValue());
            file.put("filePath", f.get("filepath"));
            file.put("fileStatus", f.get("filestatus"));
            files.add(file);
        }
        return answer(true, files);
    }

    private static void addFiles(DynamicObject repo, JSONObject param) {
        for (Object o : param.getJSONArray("fileInfos")) {
            JSONObject info = (JSONObject) o;
            DynamicObject file = repo.getDynamicObjectCollection("fileentry").addNew();
            file.set("filepath", info.getString("filePath"));
            file.set("filename", info.getString("fileName"));
            file.set("filetype", info.getString("fileType"));
            file.set("filestatus", "A");
        }
    }

    private void readLater(Object repoId) {
        reader.submit(() -> read(repoId));
    }

    /** Reads the files not read yet: "C" read, "D" unreadable; the base ends SUCCESS when a file was read. */
    private synchronized void read(Object repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter("id", "=", repoId).toArray());
        if (repo == null) {
            return;
        }
        boolean anyRead = false;
        for (DynamicObject file : repo.getDynamicObjectCollection("fileentry")) {
            if (!"C".equals(file.getString("filestatus"))) {
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("filepath"))) {
                    file.set("content", content(file.getString("filetype"), in));
                    file.set("filestatus", "C");
                } catch (Exception e) {
                    file.set("filestatus", "D");
                }
            }
            anyRead |= "C".equals(file.getString("filestatus"));
        }
        repo.set("status", anyRead ? SUCCESS : FAIL);
        SaveServiceHelper.save(new DynamicObject[]{repo});
    }

    private static String content(String type, InputStream in) throws java.io.IOException {
        if ("pdf".equalsIgnoreCase(type)) {
            try (PDDocument document = PDDocument.load(in)) {
                return new PDFTextStripper().getText(document);
            }
        }
        return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
    }

    static Map<String, Object> answer(boolean status, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put(status ? "data" : "message", data);
        return result;
    }
}
