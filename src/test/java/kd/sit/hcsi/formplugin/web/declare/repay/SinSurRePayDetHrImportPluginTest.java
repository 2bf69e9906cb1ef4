/*
 * Imports four repay detail rows through the host and checks the per-row log and the stored
 * details. A row is stored only when its employee has a current file and the user may save it.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.Store;

class SinSurRePayDetHrImportPluginTest {
    /**
     * The employee is matched by number and the org by id 100. The payer key is added only when a
     * payer number is given.
     */
    private static String row(String employee, String payer) {
        return "{employee:{$imptattr:'number',empnumber:'" + employee + "'},org:{$imptattr:'id',id:100}"
            + (payer == null ? "" : ",welfarepayer:{$imptattr:'number',number:'" + payer + "'}") + "}";
    }

    @Test
    @SuppressWarnings("unchecked")
    void rowsAreLinkedToTheEmployeesFileUnderPermissionOrFail() {
        Map<String, Object> report = (Map<String, Object>) ((List<?>) Fixture.run("{user:1,store:{host_grant:[{user:1,org:100}],"
            + "bos_org:[{id:100},{id:200}],hrpi_employee:[{id:41,empnumber:'E001'},{id:42,empnumber:'E002'},{id:43,empnumber:'E003'}],"
            + "sitbs_welfarepayer:[{id:61,number:'P01'},{id:62,number:'P02'}],hcsi_sinsurfile:["
            + "{id:801,employee:41,welfarepayer:61,org:100,iscurrentversion:'1',status:'C'},"
            + "{id:802,employee:42,welfarepayer:62,org:200,iscurrentversion:'1',status:'C'}]},"
            + "open:{formId:'hcsi_sinsurrepaydet',list:true},events:[['import','hcsi_sinsurrepaydet',["
            + row("E001", "P01") + "," + row("E003", "P01") + "," + row("E002", null) + ",{org:{$imptattr:'id',id:100}}]]]}").record.get("imports")).get(0);
        List<String> log = ((List<Map<String, Object>>) report.get("log")).stream().map(e -> e.get("row") + " " + e.get("message")).toList();
        // Row 2 (E003, who has no file) and row 4 (no employee at all) fail first for lack of a
        // current file. Row 3 (E002) fails on data permission: E002's file 802 is in org 200, and
        // the grant covers only org 100.
        assertEquals(List.of("2 该员工没有当前有效的参保档案。", "4 该员工没有当前有效的参保档案。", "3 No data permission to save this record."), log);
        // Only row 1 is saved. It is linked to file 801 with datasource "import".
        assertEquals(List.of("801 100 import"), Store.rows("hcsi_sinsurrepaydet").stream()
            .map(r -> r.getLong("sinsurfile.id") + " " + r.getLong("org.id") + " " + r.getString("datasource")).toList());
    }
}
