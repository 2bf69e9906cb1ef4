// Stand-in for the HR library's click handler of a background-task card: the host calls click(mainView, taskId), which
// hands the parent view to the running or ended branch; the progress page the card opened is kept in the task row.
package kd.hr.hbp.formplugin.web.bgtask;

import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public abstract class AbstractBizTaskClick {
    private IFormView mainView;
    private DynamicObject task;

    public void click(IFormView mainView, String taskId) {
        this.mainView = mainView;
        this.task = Store.find(HRBackgroundTaskHelper.ENTITY, taskId);
        IFormView parentView = mainView.getView(task.getString("parentpageid"));
        parentView = parentView == null ? mainView : parentView;
        if (task.getBoolean("ended") || !"RUNNING".equals(task.getString("status"))) {
            excuteOnEndTask(parentView);
        } else {
            excuteOnRunningTask(parentView);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    @SuppressWarnings("unchecked")
    protected JobFormInfo getJobFormInfo() {
        return new JobFormInfo((java.util.Map<String, Object>) task.get("params"));
    }

    protected IFormView getMainView() {
        return mainView;
    }

    /** Whether the progress page that this card opened is still open. */
    protected boolean isExistProgressForm() {
        HostView page = HostView.PAGES.get(task.getString("progresspageid"));
        return page != null && !page.isClosed();
    }

    protected void setProgressPageId(String pageId) {
        task.set("progresspageid", pageId);
        Store.save(task);
    }
}
