package kd.sit.hcsi.business.file;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * Services of the social-insurance file (hcsi_sinsurfile) pages.
 */
public final class SinsurFileServiceHelper {
    private SinsurFileServiceHelper() {
    }

    /**
     * Puts the tip configured in the HR common settings (hrcs_fieldtips {entity, field, tips}) for a
     * date field of the page's entity on that field; without a configured tip nothing changes.
     */
    public static void setTipsByHrcs(IFormView view, String fieldKey) {
        DynamicObject config = new HRBaseServiceHelper("hrcs_fieldtips").loadDynamicObject(
            new QFilter("entity", "=", view.getEntityId()).and("field", "=", fieldKey));
        if (config == null || config.getString("tips") == null) {
            return;
        }
        Map<String, Object> tips = new HashMap<>(4);
        tips.put("type", "text");
        tips.put("content", config.getString("tips"));
        Map<String, Object> control = new HashMap<>(4);
        control.put("id", fieldKey);
        control.put("tips", tips);
        view.updateControlMetadata(fieldKey, control);
    }

    /**
     * Stops the operation when the file on the page is no longer the stored one: deleted, or
     * modified since the page loaded it.
     */
    public static void checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject pageFile = view.getModel().getDataEntity();
        DynamicObject stored = new HRBaseServiceHelper("hcsi_sinsurfile")
            .loadDynamicObject(new QFilter("id", "=", pageFile.getPkValue()));
        if (stored == null) {
            view.showErrorNotification(HCSIErrInfoEnum.FILE_HAD_BEEN_DELETED.getErrInfo());
            args.setCancel(true);
            return;
        }
        Date pageTime = pageFile.getDate("modifytime");
        Date storedTime = stored.getDate("modifytime");
        if (storedTime != null && (pageTime == null || storedTime.after(pageTime))) {
            view.showErrorNotification(ResManager.loadKDString("档案已被他人修改，请刷新页面后再操作。",
                "SinsurFileServiceHelper_0", "sit-hcsi-business"));
            args.setCancel(true);
        }
    }

    /**
     * Applies the field permissions of the employee view (hrcs_personfieldperm {user, field,
     * enable}, a rule naming no user serves every user) for the current user: with an employee the
     * fields take the rule's state, without one they are enabled again.
     */
    public static void setPersonViewPerCreByPersonId(IFormView view, Long employeeId) {
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject rule : new HRBaseServiceHelper("hrcs_personfieldperm").load("user,field,enable",
            new QFilter[] {new QFilter("user", "=", userId).or(new QFilter("user", "is null", null))})) {
            boolean enable = employeeId == null || rule.getBoolean("enable");
            view.setEnable(enable, rule.getString("field"));
        }
    }

    /** Opens the file page (hcsi_filebase) of a file in a new tab; adjustTmp tells it to show the file read-only. */
    public static void openFileBase(DynamicObject fileDy, IFormView view, boolean adjustTmp) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_filebase");
        parameter.setCaption(fileDy.getString("name"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("sinsur_file_id", fileDy.getLong("id"));
        parameter.setCustomParam("employeeId", fileDy.getLong("employee.id"));
        parameter.setCustomParam("adjustTmp", String.valueOf(adjustTmp));
        view.showForm(parameter);
    }

    /** The assignment (hrpi_assignment) with this id, or null. */
    public static DynamicObject queryAssignmentById(Long assignmentId) {
        if (assignmentId == null || assignmentId == 0L) {
            return null;
        }
        return new HRBaseServiceHelper("hrpi_assignment").loadDynamicObject(new QFilter("id", "=", assignmentId));
    }

    /** The employment relation (hrpi_empentrel) of an employee in an employment stage, or null. */
    public static DynamicObject queryEmpEntRel(long employeeId, long empstageId) {
        return new HRBaseServiceHelper("hrpi_empentrel").loadDynamicObject(
            new QFilter("employee", "=", employeeId).and("empstage", "=", empstageId));
    }
}
