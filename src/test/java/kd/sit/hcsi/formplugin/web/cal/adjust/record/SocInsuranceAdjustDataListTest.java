/*
 * Tests the adjustment record list opened for one social insurance task. It keeps the rows of that
 * task whose file belongs to a calculated person in an org the user may see, and opens the
 * selected record's history in view mode. Records are joined to persons through task and file, so
 * both the task filter and the org grant decide which rows remain.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;

class SocInsuranceAdjustDataListTest {
    /** Task 71 has persons of files 61 (org 100) and 62 (org 200); adjustments 91, 92 of task 71 and 93 of task 72. */
    private static final String STORE = "store:{host_grant:[{user:1,entity:'hcsi_calperson',org:100}],"
        + "hcsi_calperson:[{id:81,sinsurtask:71,sinsurfile:61,org:100},{id:82,sinsurtask:71,sinsurfile:62,org:200}],"
        + "hcsi_sinsuradjrec:[{id:91,sinsurtask:71,sinsurfile:61,entryentity:[{insuranceitem:41,oldvalue:800,newvalue:900,oldvalueisnull:false,"
        + "operator:1,operatetime:'2026-01-05 10:00:00'},{insuranceitem:42,oldvalue:0,newvalue:100,oldvalueisnull:true,operator:1}]},"
        + "{id:92,sinsurtask:71,sinsurfile:62},{id:93,sinsurtask:72,sinsurfile:61}]},";

    @Test
    void listShowsTheTasksPermittedRowsAndOpensTheHistoryReadOnly() {
        // The script opens the list for task 71, loads it, selects record 91 and runs the
        // view-detail operation.
        HostView list = Fixture.run("{user:1," + STORE + "open:{formId:'hcsi_sinsuradjrec',list:true,customParams:{taskId:71}},"
            + "events:[['loadList'],['select',[91]],['operation','donothing_viewdetail']]}");
        // Record 93 belongs to task 72, and 92's file 62 has its person in org 200, which user 1
        // has no grant for, so only 91 stays.
        assertEquals(List.of(91L), list.record.get("listRows"));
        HostView history = Fixture.open("hcsi_sinsuradjdetailf7");
        assertEquals(OperationStatus.VIEW, history.getFormShowParameter().getStatus());
        List<DynamicObject> rows = history.getModel().getEntryEntity("entryentity");
        assertEquals(List.of(41L, 42L), rows.stream().map(r -> r.getLong("insuranceitem")).toList());
        assertEquals(800L, rows.get(0).getLong("oldvalue"));
        // The second entry is stored with old value 0 but flagged as having no old value, so the
        // history shows it as null rather than 0.
        assertNull(rows.get(1).get("oldvalue"));
        assertEquals(new BigDecimal("100"), rows.get(1).getBigDecimal("newvalue"));
    }

    @Test
    void noPermittedFileShowsNothingAndNoFocusOpensNothing() {
        // User 2 has no grant row, so the list is empty, and with nothing focused the view-detail
        // operation opens no form.
        HostView list = Fixture.run("{user:2," + STORE + "open:{formId:'hcsi_sinsuradjrec',list:true,customParams:{taskId:71}},"
            + "events:[['loadList'],['operation','donothing_viewdetail']]}");
        assertEquals(List.of(), list.record.get("listRows"));
        assertNull(list.record.get("formsShown"));
    }
}
