/*
 * Runs the manual report generation task against saved templates and reports, then checks what it
 * leaves behind. It checks the report's content entries, the progress stored for the report id,
 * the task's progress messages and custom data, and the success logs for the report. One case uses
 * three sections, one of whose prompts has an empty template. The other covers a second run on an
 * already generated report, and a report saved without a template.
 */
package kd.fi.fgptas.business.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.Fixtures;
import kd.fi.fgptas.business.report.redis.ManualGenReportRedis;
import kd.fi.fgptas.business.report.task.ManualGenReportTask;
import org.junit.jupiter.api.Test;
import stubs.Example;

class ManualGenReportTaskTest {

    /**
     * Signs in the fixture user, then passes the current thread's request context and a map whose
     * only key, wordId, holds the report pk; the task is returned so its progress and custom data
     * can be read.
     */
    private static ManualGenReportTask run(Object wordId) {
        Example.signIn(Fixtures.USER);
        ManualGenReportTask task = new ManualGenReportTask();
        task.execute(RequestContext.get(), Collections.singletonMap("wordId", wordId));
        return task;
    }

    @Test
    void sectionsAreWrittenFromTheTemplate() {
        DynamicObject template = Example.template("Quarterly report", "Revenue", "Outlook", "Costs");
        // The second outline section ("Outlook") has its prompt's template emptied and saved
        // before the report is built.
        DynamicObject silent = template.getDynamicObjectCollection("outlineentry").get(1).getDynamicObject("prompt");
        silent.set("template", "");
        SaveServiceHelper.save(new DynamicObject[]{silent});
        DynamicObject report = Example.report(Fixtures.ORG, template);

        ManualGenReportTask task = run(report.getPkValue());

        // The report id is turned into the string key by appending "", and the stored progress is
        // expected to be "3" after three sections.
        assertEquals("3", ManualGenReportRedis.getReportProgress(report.getPkValue() + ""));
        // The first progress message is skipped; each later one must be a percentage followed by
        // the fixed text naming section 1, 2 or 3 of 3.
        for (String progress : task.getProgress().subList(1, task.getProgress().size())) {
            assertTrue(progress.matches("\\d+% 开始生成[123]/3段报告正文......"), progress);
        }
        // Only the section with the emptied prompt is reported, as one msg entry holding its title
        // and a newline.
        assertEquals(Collections.singletonList(Collections.singletonMap("msg", "Outlook\n")), task.getCustomData());
        DynamicObjectCollection sections = BusinessDataServiceHelper.loadSingle(report.getPkValue(), "fgptas_report")
                .getDynamicObjectCollection("contententry");
        assertEquals("Revenue of Test Group: steady this year.", sections.get(0).getString("content"));
        // The emptied prompt leaves its section's content as an empty string, not null, while the
        // sections on either side are still written.
        assertEquals("", sections.get(1).getString("content"));
        assertEquals("Costs of Test Group: steady this year.", sections.get(2).getString("content"));
        QFilter[] logs = {new QFilter("word", "=", report.getPkValue()), new QFilter("reportlog", "=", "success")};
        // Three sections were written, yet exactly one success log is expected for the report.
        assertEquals(1, QueryServiceHelper.query("fgptas_report_gptlog", "id", logs).size());
    }

    @Test
    void aGeneratedReportIsSkippedAndOneWithoutTemplateFails() {
        DynamicObject report = Example.report(Fixtures.ORG, Example.template("Monthly report", "Cash"));
        run(report.getPkValue());
        DynamicObject section = BusinessDataServiceHelper.loadSingle(report.getPkValue(), "fgptas_report").getDynamicObjectCollection("contententry").get(0);
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id", new QFilter("name", "=", "Cash").toArray());
        // The Cash prompt is changed after the first run, so a second generation would show up as
        // different content.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(prompt.getPkValue(), "gai_prompt");
        changed.set("template", "changed");
        SaveServiceHelper.save(new DynamicObject[]{changed});

        ManualGenReportTask again = run(report.getPkValue());

        // The second run on the generated report reports nothing, keeps the first run's content
        // and adds no log, so the count stays at one.
        assertTrue(again.getCustomData().isEmpty());
        assertEquals(section.getString("content"), BusinessDataServiceHelper.loadSingle(report.getPkValue(), "fgptas_report")
                .getDynamicObjectCollection("contententry").get(0).getString("content"));
        assertEquals(1, QueryServiceHelper.query("fgptas_report_gptlog", "id", new QFilter("word", "=", report.getPkValue()).toArray()).size());

        // A report saved with only name and entity, no template, makes the task throw
        // NullPointerException.
        DynamicObject noTemplate = Example.save("fgptas_report", "name", "loose", "entity", Fixtures.ORG);
        assertThrows(NullPointerException.class, () -> run(noTemplate.getPkValue()));
    }
}
