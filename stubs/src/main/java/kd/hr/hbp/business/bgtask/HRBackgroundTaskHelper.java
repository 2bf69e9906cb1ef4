// Small working replacement of the HR library's background-task helper: a task is a row of entity host_bgtask in the
// store; the task class named for its type in forms.json ("task") runs on its own thread and reports into the row.
package kd.hr.hbp.business.bgtask;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Meta;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class HRBackgroundTaskHelper {
    public static final String ENTITY = "host_bgtask";
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private static final List<Thread> RUNNING = new CopyOnWriteArrayList<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Creates the task row and starts the task class of the type with the params; the id of the row is the task id. */
    public String createBaskgroundTask(String taskType, String name, boolean showBall, String mainPageId, String parentPageId,
        Map<String, Object> params) {
        DynamicObject task = new DynamicObject(ENTITY);
        task.set("type", taskType);
        task.set("name", name);
        task.set("showball", showBall);
        task.set("mainpageid", mainPageId);
        task.set("parentpageid", parentPageId);
        task.set("params", params);
        task.set("status", "RUNNING");
        task.set("progress", 0);
        task.set("createtime", new Date());
        String taskId = String.valueOf(Store.save(task).getPkValue());
        String taskClass = Meta.form(taskType).getString("task");
        if (taskClass != null) {
            Thread thread = new Thread(() -> run(taskClass, taskId, params), "bgtask-" + taskId);
            thread.setDaemon(true);
            RUNNING.add(thread);
            thread.start();
        }
        return taskId;
    }

    /** For the host: waits at most the given seconds until the tasks started so far have ended. */
    public static void awaitTasks(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        for (Thread thread : RUNNING) {
            thread.join(Math.max(1, end - System.currentTimeMillis()));
        }
        RUNNING.removeIf(t -> !t.isAlive());
    }

    private void run(String taskClass, String taskId, Map<String, Object> params) {
        try {
            CommonBizTask bizTask = (CommonBizTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
            bizTask.setTaskId(taskId);
            bizTask.execute(RequestContext.get(), params);
            update(taskId, "ended", true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            update(taskId, "status", "FAILED");
            update(taskId, "error", String.valueOf(e));
        }
    }

    private static void update(String taskId, String field, Object value) {
        DynamicObject task = Store.find(ENTITY, taskId);
        if (task != null) {
            task.set(field, value);
            Store.save(task);
        }
    }

    /** Shows the task as a floating card on the main window. */
    public void showBaskgroundTask(String taskId) {
        update(taskId, "shown", true);
    }

    public void confirmEndTask(String taskId, String status) {
        update(taskId, "status", status);
    }

    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> extra) {
        update(taskId, "progress", percent);
        update(taskId, "desc", desc);
    }

    /** Forgets the progress page that the card opened. */
    public void removeProgressPageId(IFormView mainView, String taskId) {
        update(taskId, "progresspageid", null);
    }
}
