// Stand-in for the host platform's skill data puller interface.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext skillRunContext);
}
