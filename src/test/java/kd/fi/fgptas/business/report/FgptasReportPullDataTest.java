/*
 * Checks the report skill's data pull over a one-day window. For skill "cwbgsc" it must give the
 * window start as the date, counts of the logged generations and two numbered figures: enabled
 * templates and generated reports. For any other skill number it gives only the date, with counts
 * and data left null. The saved rows put log times on both window edges, so the expected numbers
 * pin down which edge counts.
 */
package kd.fi.fgptas.business.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.fi.fgptas.business.report.service.FgptasReportPullData;
import org.junit.jupiter.api.Test;
import stubs.Example;

class FgptasReportPullDataTest {

    @Test
    void figuresCountTheWindowWithoutItsStartAndWithItsEnd() {
        // A fixed instant keeps the run independent of the clock; end is exactly one day,
        // 86,400,000 ms, later.
        Date start = new Date(1_700_000_000_000L);
        Date end = new Date(start.getTime() + 86_400_000L);
        // Both templates have status C and differ only in enable, so the expected template figure
        // of 1 counts just the enabled one.
        Example.save("fgptas_fireport_template", "status", "C", "enable", "1");
        Example.save("fgptas_fireport_template", "status", "C", "enable", "0");
        // One millisecond before the window; it is a success log, like the two edge rows that
        // follow.
        Example.save("fgptas_report_gptlog", "reportlog", "success", "createtime", new Date(start.getTime() - 1));
        Example.save("fgptas_report_gptlog", "reportlog", "success", "createtime", start);
        Example.save("fgptas_report_gptlog", "reportlog", "success", "createtime", end);
        // A failed log one second inside the window, yet failCount is expected to stay 0.
        Example.save("fgptas_report_gptlog", "reportlog", "fail", "createtime", new Date(start.getTime() + 1000));

        SkillRunResult result = new FgptasReportPullData().pullData(new SkillRunContext("cwbgsc", start, end));

        assertEquals(start, result.getDate());
        // Of the success logs only the one at end is counted here: the row at start and the row
        // before it are left out, matching the test name.
        assertEquals(1, result.getTotalCount());
        assertEquals(0, result.getFailCount());
        // The data list is read by position: entry 0 holds the template figure and entry 1 the
        // generated figure, each as number and value strings.
        Map<String, String> templates = result.getData().get(0);
        Map<String, String> generated = result.getData().get(1);
        assertEquals("cwbgmbl", templates.get("number"));
        assertEquals("1", templates.get("value"));
        assertEquals("cwbgscl", generated.get("number"));
        // Three, not one: this figure is expected to take every success log up to end, including
        // the two at or before start.
        assertEquals("3", generated.get("value"));

        // The same window under another skill number sets only the date.
        SkillRunResult other = new FgptasReportPullData().pullData(new SkillRunContext("other", start, end));
        assertEquals(start, other.getDate());
        assertNull(other.getTotalCount());
        assertNull(other.getData());
    }
}
