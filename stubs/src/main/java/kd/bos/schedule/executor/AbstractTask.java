// Stand-in for the host platform's scheduled task: keeps the feedback so the host can read it.
package kd.bos.schedule.executor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<String> progress = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> customData = new CopyOnWriteArrayList<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
        progress.add(percent + "% " + message);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.add(data);
    }

    public List<String> getProgress() {
        return progress;
    }

    public List<Map<String, Object>> getCustomData() {
        return customData;
    }
}
