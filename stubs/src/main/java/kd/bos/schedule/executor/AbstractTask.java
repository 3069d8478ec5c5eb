// Stand-in for the host platform's scheduled task base: progress and result data kept for the job's reader.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<Object[]> progress = new ArrayList<>();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(new Object[] { percent, desc });
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public List<Object[]> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** A job runs to its end at once in the stand-in, so no user can ask it to stop in between. */
    public boolean isStop() {
        return false;
    }

    public void stop() {
        throw new KDException("task stopped");
    }
}
