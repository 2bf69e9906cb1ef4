package kd.sit.hcsi.business.file;

import com.google.common.collect.HashBasedTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * Services of the social-insurance file (hcsi_sinsurfile): its pages, finding an employee's
 * current files and the primary position relations that complete a file.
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

    /**
     * The current files (current version, status other than E) of the employees, by employee id
     * and welfare payer id.
     */
    public static HashBasedTable<Long, Long, DynamicObject> queryFileTableByEmployeeIds(Collection<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "!=", "E");
        DynamicObject[] files = HRBaseServiceHelper.create("hcsi_sinsurfile")
                .load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), filter.toArray());
        HashBasedTable<Long, Long, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject file : files) {
            table.put(file.getLong("employee.id"), file.getLong("welfarepayer.id"), file);
        }
        return table;
    }

    /**
     * Finds the target's file in the table by its employee and welfare payer and sets it as the
     * target's {@code sinsurfile}; with no payer given, the employee's only file is taken and its
     * payer filled in. Returns "" on a match, otherwise the reason, leaving the target unchanged.
     */
    public static String matchAndSetSinsurFile(HashBasedTable<Long, Long, DynamicObject> fileTable, DynamicObject target,
                                               String employeeField, String welfarePayerField) {
        Map<Long, DynamicObject> files = fileTable.row(target.getLong(employeeField + ".id"));
        if (files.isEmpty()) {
            return ResManager.loadKDString("该员工没有当前有效的参保档案。", "SinsurFileServiceHelper_1", "sit-hcsi-business");
        }
        long welfarePayerId = target.getLong(welfarePayerField + ".id");
        DynamicObject file;
        if (welfarePayerId == 0L) {
            if (files.size() > 1) {
                return ResManager.loadKDString("该员工有多个参保档案，请填写参保单位。", "SinsurFileServiceHelper_2", "sit-hcsi-business");
            }
            file = files.values().iterator().next();
            target.set(welfarePayerField, file.getDynamicObject("welfarepayer"));
        } else {
            file = files.get(welfarePayerId);
            if (file == null) {
                return ResManager.loadKDString("该员工在该参保单位下没有当前有效的参保档案。", "SinsurFileServiceHelper_3", "sit-hcsi-business");
            }
        }
        target.set("sinsurfile", file);
        return "";
    }

    /**
     * The primary position relations (hsbs_empposorgrel) of the assignments, by employee id, the
     * latest start date first; an empty map for no assignments.
     */
    public static Map<Long, List<DynamicObject>> queryPrimayEmpposorgrel(Set<Long> assignmentIds) {
        if (assignmentIds == null || assignmentIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] relations = new HRBaseServiceHelper("hsbs_empposorgrel").loadDynamicObjectArray(new QFilter[]{
                new QFilter("assignment.id", "in", assignmentIds), new QFilter("isprimary", "=", "1")});
        return Arrays.stream(relations)
                .sorted(Comparator.comparing((DynamicObject rel) -> rel.getDate("startdate"),
                        Comparator.nullsLast(Comparator.<Date>reverseOrder())))
                .collect(Collectors.groupingBy(rel -> rel.getLong("employee.id")));
    }
}
