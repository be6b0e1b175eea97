// The host's part, a stand-in: sets up what the host platform would hold and calls the plug-in's entry points as the host does.
package stubs;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.report.service.FgptasReportPullData;
import kd.fi.fgptas.business.report.task.ManualGenReportTask;
import stubs.ocr.OcrServer;

public class Example {
    public static final String BILL = "er_expensebill";
    public static final String OCR_API_KEY = "example-api-key";
    public static final String OCR_SECRET_KEY = "example-secret-key";

    public static void main(String[] args) throws Exception {
        OcrServer ocr = startOcr();
        try {
            run(args);
        } finally {
            ocr.stop();
        }
    }

    private static void run(String[] args) throws Exception {
        Path root = Files.createTempDirectory("fileservice");
        System.setProperty("fileservice.root", root.toString());

        DynamicObject org = save("bos_org", "name", "Example Group");
        DynamicObject dept = save("bos_org", "name", "Finance Department", "parent", org);
        DynamicObject user = user("Zhang San", dept);
        signIn(user);
        save("fgptas_privacy", "user", user);
        config(BILL, user, "");
        DynamicObject bill = bill(BILL, user, new BigDecimal("5000"), root, args);

        String pageId = openPage(null, false);
        Thread task = runPageTask(new AuditProgressTaskV2(pageId, (Long) bill.getPkValue(), BILL));
        task.join();
        DynamicObject audit = BillAuditHelper.findBillAudit(BILL, bill.getPkValue());
        System.out.println("== audit of " + bill.getString("billno"));
        System.out.println("runtimestatus: " + audit.getString("runtimestatus"));
        System.out.println("output_tag: " + audit.getString("output_tag"));
        System.out.println("ocr_status: " + audit.getString("ocr_status") + ", ocr_error: " + audit.getString("ocr_error"));
        System.out.println("ocr_output_tag: " + audit.getString("ocr_output_tag"));
        for (DynamicObject item : audit.getDynamicObjectCollection("riskentry")) {
            System.out.println("risk " + item.getString("item_name") + ": status " + item.getString("riskstatus")
                    + ", response: " + item.getString("riskresponse_tag"));
        }

        DynamicObject report = report(org, template("Annual report", "Revenue", "Costs"));
        ManualGenReportTask reportTask = new ManualGenReportTask();
        reportTask.execute(RequestContext.get(), Collections.singletonMap("wordId", report.getPkValue()));
        System.out.println("== report task progress: " + reportTask.getProgress() + ", feedback: " + reportTask.getCustomData());
        report = BusinessDataServiceHelper.loadSingle(report.getPkValue(), "fgptas_report");
        for (DynamicObject section : report.getDynamicObjectCollection("contententry")) {
            System.out.println("section " + section.getString("outline") + ": " + section.getString("content"));
        }

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date start = today.getTime();
        today.add(Calendar.DAY_OF_MONTH, 1);
        SkillRunContext skill = new SkillRunContext("cwbgsc", start, today.getTime());
        System.out.println("== skill cwbgsc: " + new FgptasReportPullData().pullData(skill));
    }

    /** Starts the OCR stand-in and points the settings at it. */
    public static OcrServer startOcr() throws Exception {
        OcrServer ocr = OcrServer.start(OCR_API_KEY, OCR_SECRET_KEY);
        System.setProperty("fgptas.ocr.baidu.url", ocr.url());
        System.setProperty("fgptas.ocr.baidu.apikey", OCR_API_KEY);
        System.setProperty("fgptas.ocr.baidu.secretkey", OCR_SECRET_KEY);
        return ocr;
    }

    /** Stores a row of the entity with the given property names and values. */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }

    public static DynamicObject user(String name, DynamicObject dept) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        DynamicObject position = user.getDynamicObjectCollection("entryentity").addNew();
        position.set("dpt", dept);
        position.set("ispartjob", false);
        return SaveServiceHelper.save(new DynamicObject[]{user})[0];
    }

    /** The current thread acts as the user. */
    public static void signIn(DynamicObject user) {
        RequestContext context = new RequestContext();
        context.setUserId(user.getPkValue() + "");
        RequestContext.set(context);
    }

    /**
     * An enabled audit config for the bill entity: a text element, an attachment element, one enabled risk item, and
     * the prompts that the AI stand-in fills. startRule is a FilterCondition JSON, or "" for none.
     */
    public static DynamicObject config(String entity, DynamicObject user, String startRule) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fgptas_auditconfig");
        config.set("name", "Expense audit " + UUID.randomUUID());
        config.set("entityobject", entity);
        config.set("enable", "1");
        config.set("order", 1);
        config.set("createtime", new Date());
        config.set("modifytime", new Date());
        config.set("start_rule_be_tag", startRule.isEmpty() ? "" : "{\"condition\":" + com.alibaba.fastjson.JSON.toJSONString(startRule) + "}");
        config.set("billnokey", "billno");
        config.set("userkey", "applier");
        config.set("fgptasuser", user);
        config.set("index_method", "1");
        config.set("prompt", save("gai_prompt", "name", "text", "template", "Summary of [${input}]: ${repo}"));
        config.set("prompt_img", save("gai_prompt", "name", "image", "template", "Found ${v2} in ${v1}"));
        config.set("prompt_risk", save("gai_prompt", "name", "risk", "template", "Rule ${input} checked on ${v1} with ${v2}"));
        DynamicObjectCollection elements = config.getDynamicObjectCollection("entryentity");
        DynamicObject text = elements.addNew();
        text.set("element", "reason and amount");
        text.set("filetype", save("fgptas_filetype", "type", "1", "name", "policy"));
        DynamicObject image = elements.addNew();
        image.set("element", "invoice number");
        image.set("filetype", save("fgptas_filetype", "type", "2", "name", "invoice"));
        DynamicObject risk = config.getDynamicObjectCollection("riskentry").addNew();
        risk.set("seq", 1);
        risk.set("item_enable", true);
        risk.set("item_name", "amount within policy");
        risk.set("multi_field", "billno,amount,applier");
        risk.set("item_rule", "amount must be covered by the policy");
        return SaveServiceHelper.save(new DynamicObject[]{config})[0];
    }

    /** A bill of the user with the files copied into the file service root and attached. */
    public static DynamicObject bill(String entity, DynamicObject user, BigDecimal amount, Path root, String... files) throws Exception {
        DynamicObject bill = save(entity, "billno", "BX-" + UUID.randomUUID().toString().substring(0, 8), "amount", amount, "applier", user);
        for (String file : files) {
            attach(entity, bill, root, Paths.get(file));
        }
        return bill;
    }

    public static DynamicObject attach(String entity, DynamicObject bill, Path root, Path file) throws Exception {
        String name = file.getFileName().toString();
        String relativeUrl = bill.getPkValue() + "/" + UUID.randomUUID() + "/" + name;
        Path target = root.resolve(relativeUrl);
        Files.createDirectories(target.getParent());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        return save("bos_attachment", "formid", entity, "interid", bill.getPkValue(), "panel", "attachmentpanel",
                "name", name, "type", name.substring(name.lastIndexOf('.') + 1), "size", Files.size(target),
                "relativeurl", relativeUrl, "url", "/attachment/" + relativeUrl);
    }

    /** Opens a bill page whose cache holds what the page puts there before it starts its progress task. */
    public static String openPage(String sourcePage, boolean forced) {
        String pageId = UUID.randomUUID().toString();
        IPageCache cache = SessionManager.getCurrent().openView(pageId);
        if (sourcePage != null) {
            cache.put(AuditProgressTaskV2.CACHE_SOURCE_PAGE, sourcePage);
        }
        cache.put(AuditProgressTaskV2.CACHE_FORCED, forced + "");
        cache.put(AuditProgressTaskV2.CACHE_TRACE_ID, UUID.randomUUID().toString().replace("-", ""));
        return pageId;
    }

    /** Runs the page's task on a thread of its own under a copy of the current request context, as the page does. */
    public static Thread runPageTask(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        });
        thread.start();
        return thread;
    }

    /** A released template whose sections each have a prompt that writes about the org. */
    public static DynamicObject template(String name, String... outlines) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fgptas_fireport_template");
        template.set("name", name);
        template.set("status", "C");
        template.set("enable", "1");
        for (String outline : outlines) {
            DynamicObject section = template.getDynamicObjectCollection("outlineentry").addNew();
            section.set("outline", outline);
            section.set("prompt", save("gai_prompt", "name", outline, "template", "${v2} of ${v1}: steady this year."));
        }
        return SaveServiceHelper.save(new DynamicObject[]{template})[0];
    }

    public static DynamicObject report(DynamicObject org, DynamicObject template) {
        return save("fgptas_report", "name", org.getString("name") + " report", "entity", org, "model", template);
    }
}
