/*
 * Stores and reads the progress of a manual report run in the fgptas cache region. The key is a
 * fixed prefix plus the report's wordId, and the entry expires after 3600 seconds. ReportGPTAction
 * writes the count of finished sections.
 */
package kd.fi.fgptas.business.report.redis;

import kd.bos.cache.DistributeCache;

/**
 * 手动生成报告的进度（已生成的段数），存放于分布式缓存
 */
public class ManualGenReportRedis {
    private static final String REGION = "fgptas";
    private static final String PROGRESS_KEY = "fgptas_manual_gen_report_progress_";
    // 进度缓存1小时
    private static final int TIMEOUT_SECONDS = 3600;

    public static void setReportProgress(String wordId, String progress) {
        DistributeCache.region(REGION).put(PROGRESS_KEY + wordId, progress, TIMEOUT_SECONDS);
    }

    public static String getReportProgress(String wordId) {
        return DistributeCache.region(REGION).get(PROGRESS_KEY + wordId);
    }
}
