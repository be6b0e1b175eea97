/*
 * Runs a manual report generation as a scheduled task: it loads the report and its template,
 * resets a progress counter kept under the report id, and submits the generation to a thread pool.
 * While the pooled job runs, the task polls that counter every five seconds and turns changes into
 * percent feedback; the job's text or error is then sent back as custom data under msg or errMsg.
 */
package kd.fi.fgptas.business.report.task;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.report.helper.ReportGPTAction;
import kd.fi.fgptas.business.report.redis.ManualGenReportRedis;

/**
 * 手动生成报告--报告任务
 */
public class ManualGenReportTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(ManualGenReportTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		
		feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ManualGenReportTask_0", "fi-fgptas-business"), null);
		Object wordIdObj = params.get("wordId");
		// The params map must carry wordId; its string form is parsed, so both Long and String
		// values work.
		Long wordId = Long.parseLong(wordIdObj.toString());
		log.info("ManualGenReportTask,wordId:{}", wordId);

		DynamicObject word = BusinessDataServiceHelper.loadSingle(wordId, "fgptas_report");
		DynamicObject model = word.getDynamicObject("model");
		log.info("ManualGenReportTask,model:{}", model);
		// The model on the report is reloaded in full because the outline entries come from the
		// full template, and their count sets the number of progress steps.
		model = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "fgptas_fireport_template");
		List<DynamicObject> outlineentry = model.getDynamicObjectCollection("outlineentry");
		int totalProgress = outlineentry.size();

		// 初始化进度
		ManualGenReportRedis.setReportProgress(String.valueOf(wordId), String.valueOf(0));
		// Progress is set to 0 just before this so the first poll parses a number; the job returns
		// the lines that came back empty, each followed by a newline, or an empty string if
		// nothing was generated.
		Callable<String> callable = () -> {
			StringBuilder msg = new StringBuilder();
			List<QFilter> qFilters = new ArrayList<>(2);
			qFilters.add(new QFilter("word", "=", wordId));
			qFilters.add(new QFilter("gptnumber", "=", "GPT-IGPTAction"));
			// 查看报告正在生成，避免重复生成
			DynamicObject reportLog = QueryServiceHelper.queryOne("fgptas_report_gptlog", "id", qFilters.toArray(new QFilter[0]));
			log.info("ManualGenReportTask,model:{},reportLog:{}", word.getDynamicObject("model"), reportLog);
			// 有模版并且本次没有生成报告任务
			if (null != word.getDynamicObject("model") && null == reportLog) {
				Map<String, String> inputData = new HashMap<>();
				inputData.put("wordId", wordId.toString());
				inputData.put("org", word.getDynamicObject("entity").getString("id"));
				inputData.put("orgName", word.getDynamicObject("entity").getString("name"));
				inputData.put("modelid", word.getDynamicObject("model").getString("id"));
				ReportGPTAction reportGPTAction = new ReportGPTAction();
				// BLANK runs before the manual flag is set, so only BEGIN sees manualGenReport;
				// emptyContent is read from the same map afterward.
				reportGPTAction.invokeAction("BLANK", inputData);
				// 手动生成报告标识
				inputData.put("manualGenReport", "1");
				reportGPTAction.invokeAction("BEGIN", inputData);
				// 返回为空的内容
				if (StringUtils.isNotEmpty(inputData.get("emptyContent"))) {
					List<String> emptyContent = Arrays.asList(inputData.get("emptyContent").split(","));
					if (emptyContent.size() > 0) {
						for (String line : emptyContent) {
							msg.append(line).append('\n');
						}
					}
				}
			}
			return msg.toString();
		};

		// 提交任务
		Future<String> future = ReportThreadPools.MANUAL_GEN_REPORT_THREAD_POOL.submit(callable);
		int oldSchedule = 0;
		try {
			while (!future.isDone()) {
				int nowSchedule = Integer.parseInt(ManualGenReportRedis.getReportProgress(String.valueOf(wordId)));
				log.info("ManualGenReportTask,execute,oldSchedule:{},nowSchedule:{}", oldSchedule, nowSchedule);
				if (oldSchedule != nowSchedule) {
					// Integer division comes first: with 3 outline entries, 100 / 3 is 33, so step
					// 2 reports 66 and step 3 reports 99, not 100.
					feedbackProgress(100 / totalProgress * nowSchedule,
							String.format(ResManager.loadKDString("开始生成%1$s/%2$s段报告正文......", "ManualGenReportTask_1", "fi-fgptas-business"), nowSchedule, totalProgress), null);
					oldSchedule = nowSchedule;
				}
				// An interrupt here lands in the generic catch below, with its message sent as
				// errMsg.
				Thread.sleep(5000);
			}
			String msg = future.get();
			if (StringUtils.isNotEmpty(msg)) {
				Map<String, Object> feedBackMsg = new HashMap<>();
				feedBackMsg.put("msg", msg);
				this.feedbackCustomdata(feedBackMsg);
			}
		} catch (ExecutionException e) {
			// The pooled job's own exception is unwrapped; a blank message falls back to a generic
			// report error text.
			Throwable cause = e.getCause();
			String message = StringUtils.isNotBlank(cause.getMessage()) ? cause.getMessage() : ResManager.loadKDString("报告生成异常。", "ManualGenReportTask_2", "fi-fgptas-business");
			log.info("ManualGenReportTask,error message:{}", message);
			// A SQL cause, or a message containing syntax error, expect, is replaced by a data
			// query error text.
			if(cause.getCause() instanceof SQLException || message.contains("syntax error, expect")) {
				message = ResManager.loadKDString("报告数据查询异常。", "ManualGenReportTask_3", "fi-fgptas-business");
			}
			log.info("ManualGenReportTask,exception:{}", Arrays.toString(cause.getStackTrace()));
			Map<String, Object> feedBackMsg = new HashMap<>();
			feedBackMsg.put("errMsg", message);
			this.feedbackCustomdata(feedBackMsg);
		} catch (KDException e) {
			log.info("ManualGenReportTask,exception:{}", Arrays.toString(e.getStackTrace()));
			Map<String, Object> feedBackMsg = new HashMap<>();
			feedBackMsg.put("errMsg", e.getMessage());
			this.feedbackCustomdata(feedBackMsg);
		} catch (Exception e) {
			log.info("ManualGenReportTask,exception:{}", Arrays.toString(e.getStackTrace()));
			Map<String, Object> feedBackMsg = new HashMap<>();
			feedBackMsg.put("errMsg", e.getMessage());
			this.feedbackCustomdata(feedBackMsg);
		}
	}

}
