/*
 * Holds the one named pool shared by manual report generation tasks.
 */
package kd.fi.fgptas.business.report.task;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ReportThreadPools {

    /**
     * 手动生成报告线程池
     */
    public static final ThreadPool MANUAL_GEN_REPORT_THREAD_POOL = ThreadPools.newCachedThreadPool("ManualGenReport", 2, 2, "fgptas");
}
