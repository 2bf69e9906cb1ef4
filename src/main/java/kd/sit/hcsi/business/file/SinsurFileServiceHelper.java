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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * Services of the social insurance file (hcsi_sinsurfile): finding an employee's current files and
 * the primary position relations that complete a file.
 */
public final class SinsurFileServiceHelper {

    private SinsurFileServiceHelper() {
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
