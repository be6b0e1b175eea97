/*
 * Feeds the finance report skill: for skill number cwbgsc it sets the total to the successful
 * report logs created in the run's time window and attaches two metric rows, enabled templates in
 * status C and all successful report logs. pullData dispatches, reportService fills the shared
 * SkillRunResult, and getTotal runs each count.
 */
package kd.fi.fgptas.business.report.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * get finance report data
 */
public class FgptasReportPullData implements ISkillRunnable {

	private static final Log log = LogFactory.getLog(FgptasReportPullData.class);

	/**
	 * Returns the context's own result object; any skill number other than cwbgsc comes back with
	 * only the date set.
	 */
	@Override
	public SkillRunResult pullData(SkillRunContext skillRunContext) {
		// 技能返回业务规则执行结果的封装对象：SkillRunResult，从skillRunContext中拿到
		SkillRunResult skillResult = skillRunContext.getSkillResult();
		// 技能执行上下文对象中获取技能编码
		String skillNum = skillRunContext.getSkillNum();
		
		// 获取技能的开始时间
		Date startTime = skillRunContext.getStartTime();
		// 获取技能的结束时间
		Date endTime = skillRunContext.getEndTime();
		skillResult.setDate(startTime);
		
		// 处理数据
		if ("cwbgsc".equals(skillNum)) {
			reportService(skillResult, startTime, endTime);
		}

		return skillResult;
	}

	/**
	 * Writes counts and metric rows into the passed result; the total is limited to the time
	 * window, while both metric values ignore time.
	 */
	private void reportService(SkillRunResult skillResult, Date startTime, Date endTime) {

		// Zeroing first means a null query result still leaves a total of 0.
		skillResult.setFailCount(0);
		skillResult.setTotalCount(0);

		// The window is open at the start and closed at the end, so a log created exactly at
		// startTime is not counted and one at endTime is.
		QFilter[] qFilter = new QFilter[] { QFilter.of("createtime > ? and createtime <= ?", startTime, endTime),
				new QFilter("reportlog", "=", "success") };

		DynamicObjectCollection totalDys = QueryServiceHelper.query("fgptas_report_gptlog", "id", qFilter);

		if (null != totalDys) {
			skillResult.setTotalCount(totalDys.size());
		}

		List<Map<String, String>> resultList = new ArrayList<>();
		Map<String, String> templateCount = new HashMap<>();
		QFilter[] modelQFilter = new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") };
		templateCount.put("number", "cwbgmbl");
		templateCount.put("name", ResManager.loadKDString("财务报告模板量", "FgptasReportPullData_0", "fi-fgptas-business"));
		templateCount.put("valueType", "0");
		templateCount.put("value", getTotal("fgptas_fireport_template", modelQFilter) + "");

		Map<String, String> reportCount = new HashMap<>();
		QFilter[] reportQFilter = new QFilter[] { new QFilter("reportlog", "=", "success") };
		reportCount.put("number", "cwbgscl");
		reportCount.put("name", ResManager.loadKDString("财务报告生成量", "FgptasReportPullData_1", "fi-fgptas-business"));
		reportCount.put("valueType", "0");
		reportCount.put("value", getTotal("fgptas_report_gptlog", reportQFilter) + "");

		resultList.add(templateCount);
		resultList.add(reportCount);

		skillResult.setData(resultList);
	}

	/**
	 * Counts the entity's rows that match the filters by the id field; the try block closes the
	 * DataSet when counting ends or fails.
	 */
	private int getTotal(String entityNumber, QFilter filter[]) {
		String algoKey = this.getClass() + ".getTotal()";
		try (DataSet rs = QueryServiceHelper.queryDataSet(algoKey, entityNumber, "id", filter, null)) {
			return rs.count("id", false);
		}
	}

}
