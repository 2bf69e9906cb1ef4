/*
 * Exercises the file edit form, new through a bare open and existing through file 1's base page.
 * It covers panel and toolbar state, field tips and permissions, and the escrow theoretical payer.
 * It also covers how payer and position fill other fields, lookup filters, number recycling and
 * what each kind of save does.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.formplugin.web.file.FileScenario.openFile;
import static kd.sit.hcsi.formplugin.web.file.FileScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;

class SinsurFileEditTest {
    private static final String NEW = "{formId: 'hcsi_sinsurfile'}";

    @SuppressWarnings("unchecked")
    private static <T> T get(HostView view, String kind, String key) {
        // Reads one key of a recorded map kind, such as one control's visible flag; a kind that
        // was never recorded throws NullPointerException.
        return ((Map<String, T>) view.record.get(kind)).get(key);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(HostView view, String kind) {
        return (T) view.record.get(kind);
    }

    /**
     * Opens file 1's base page after the events and returns its embedded edit view.
     */
    private static HostView fileEdit(String events) {
        openFile(events);
        return Fixture.open("hcsi_sinsurfile");
    }

    /**
     * An empty field reads as id 0 in the assertions.
     */
    private static long id(HostView view, String field) {
        return view.getModel().getDataEntity().getLong(field + ".id");
    }

    @Test
    void newFileHidesTheToolbarAndKeepsItsPanelOpen() {
        HostView view = run(NEW, "[['f7', 'empgroup']]", "host_grant: [{user: 7}], hrcs_fieldtips: [{entity: 'hcsi_sinsurfile', field: 'bsed', tips: '当天生效'}]");
        // Only bsed has a tip row in the store, so bsled gets no metadata.
        assertEquals(Map.of("id", "bsed", "tips", Map.of("type", "text", "content", "当天生效")), get(view, "controlMetadata", "bsed"));
        assertNull(get(view, "controlMetadata", "bsled"));
        assertEquals(false, get(view, "visible", "advtoolbar"));
        assertEquals(false, get(view, "collapseable", "advconap"));
        // Group 5 is the only one whose app is hcsi.
        assertEquals(List.of(5L), get(view, "f7Rows", "empgroup"));
        // The panel becomes collapseable once an existing file is opened through its page.
        assertEquals(true, get(fileEdit(""), "collapseable", "advconap"));
    }

    @Test
    void escrowStaffNeedTheirOwnTheoreticalPayer() {
        HostView view = run(NEW, "[['propertyChanged', 'welfarepayer', 41], ['propertyChanged', 'isescrowstaff', true]]");
        // With escrow on, the theoretical payer is shown, required and empty; switching escrow off
        // hides it and copies actual payer 41 into it.
        assertEquals(true, get(view, "visible", "welfarepayertheory"));
        assertEquals(true, get(view, "mustInput", "welfarepayertheory"));
        assertEquals(0L, id(view, "welfarepayertheory"));
        Fixture.open("hcsi_sinsurfile").getModel().setValue("isescrowstaff", false);
        assertEquals(false, get(view, "visible", "welfarepayertheory"));
        assertEquals(41L, id(view, "welfarepayertheory"));
    }

    @Test
    void everyOperationComesFromThePageAndSaveAfterAuditChecksTheModifyTime() {
        HostView view = fileEdit(", ['@hcsi_sinsurfile', 'operation', 'saveafteraudit']");
        // Changing the stored modify time after the page loaded makes saveafteraudit cancel with
        // the modified-by-others error.
        Store.find("hcsi_sinsurfile", 1L).set("modifytime", Store.parseDate("2024-05-01"));
        view.invokeOperation("saveafteraudit");
        List<Map<String, Object>> operations = get(view, "operations");
        assertEquals(Map.of("key", "saveafteraudit", "option", Map.of("dataSrc", "PAGE")), operations.get(0));
        assertEquals(true, operations.get(1).get("cancelled"));
        assertEquals(List.of("error: 档案已被他人修改，请刷新页面后再操作。"), get(view, "notifications"));
    }

    @Test
    void employeeFieldPermissionsFollowEditAndTheEmployee() {
        String rules = "host_grant: [{user: 7}], hrcs_personfieldperm: [{field: 'empgroup', enable: false}]";
        FileScenario.run(FileScenario.LIST, "[['hyperlink', 'number', 1], ['@hcsi_sinsurfile', 'operation', 'edit']]", rules);
        HostView view = Fixture.open("hcsi_sinsurfile");
        assertEquals(false, get(view, "enable", "empgroup"));
        // The permission row disables empgroup while an employee is set; clearing the employee
        // enables it.
        view.getModel().setValue("employee", null);
        assertEquals(true, get(view, "enable", "empgroup"));
        view.invokeOperation("modifyafteraudit");
        assertEquals(true, get(view, "visible", "bsled"));
    }

    @Test
    void changingTheEmployeeRecyclesTheFileNumber() {
        fileEdit(", ['@hcsi_sinsurfile', 'propertyChanged', 'employee', 12]");
        // Moving file 1 to employee 12 recycles its old number F001.
        assertEquals(List.of("F001"), Store.rows("bos_coderule_recycled").stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void positionFillsAssignmentOrgAndEmployeeAndLaterChangesStillCount() {
        HostView view = run(NEW, "[['propertyChanged', 'empposorgrel', 71], ['propertyChanged', 'welfarepayer', 42]]");
        // Position 71 supplies assignment 21, admin org 81 and employee 11; payer 42 allows only
        // standard 62, which is taken.
        assertEquals(List.of(21L, 81L, 11L), List.of(id(view, "assignment"), id(view, "adminorg"), id(view, "employee")));
        assertEquals(62L, id(view, "sinsurstd"));
        view.getModel().setValue("empposorgrel", null);
        // Clearing the position clears all three again.
        assertEquals(List.of(0L, 0L, 0L), List.of(id(view, "assignment"), id(view, "adminorg"), id(view, "employee")));
    }

    @Test
    void payerChangeKeepsReplacesOrClearsTheStandard() {
        HostView view = fileEdit(", ['@hcsi_sinsurfile', 'propertyChanged', 'welfarepayer', 41]");
        // Payer 41 allows 61 and 62, so file 1 keeps 61; payer 42 allows only 62 and replaces it;
        // no payer clears it.
        assertEquals(61L, id(view, "sinsurstd"));
        view.getModel().setValue("welfarepayer", 42L);
        assertEquals(62L, id(view, "sinsurstd"));
        view.getModel().setValue("welfarepayer", null);
        assertEquals(0L, id(view, "sinsurstd"));
    }

    @Test
    void lookupsAreLimitedByTheFilesRegionOrgPayerAndDate() {
        HostView view = fileEdit(", ['@hcsi_sinsurfile', 'f7', 'welfarepayer'], ['@hcsi_sinsurfile', 'f7', 'empposorgrel'],"
            + " ['@hcsi_sinsurfile', 'f7', 'sinsurstd'], ['@hcsi_sinsurfile', 'f7', 'manageregion']");
        // Payer 41 alone matches region 51 and org 31, and 71 is employee 11's current position.
        // Standard 61 is the only area 6 standard begun by bsed 2024-01-01. Without a country
        // grant both regions show.
        assertEquals(Map.of("welfarepayer", List.of(41L), "empposorgrel", List.of(71L), "sinsurstd", List.of(61L),
            "manageregion", List.of(51L, 52L)), view.record.get("f7Rows"));
        FileScenario.run(FileScenario.LIST, "[['hyperlink', 'number', 1], ['@hcsi_sinsurfile', 'f7', 'manageregion']]",
            "host_grant: [{user: 7, app: '2AXKDRPJUQ77', country: 51}]");
        // A grant naming country 51 narrows the regions to it.
        assertEquals(List.of(51L), get(Fixture.open("hcsi_sinsurfile"), "f7Rows", "manageregion"));
    }

    @Test
    void saveAndNewKeepsTheNewFileOpen() {
        HostView list = run(FileScenario.LIST, "[['operation', 'new'], ['@hcsi_sinsurfile', 'operation', 'save', {oriOperationKey: 'saveandnew'}]]");
        // Save-and-new stores a fourth file, keeps the dialog open and does not refresh the list.
        assertEquals(4, Store.rows("hcsi_sinsurfile").size());
        assertFalse(FileScenario.opened("hcsi_sinsurfile").isClosed());
        assertNull(list.record.get("refreshed"));
    }

    @Test
    void saveOfANewFileClosesItAndOpensItsPageAsADraftOfTheList() {
        HostView list = run(FileScenario.LIST, "[['operation', 'new'], ['@hcsi_sinsurfile', 'operation', 'save'], ['loadList']]");
        assertTrue(FileScenario.opened("hcsi_sinsurfile").isClosed());
        // A plain save closes the dialog and opens the new file's page with submit showing.
        assertEquals(true, get(Fixture.open("hcsi_filebase"), "visible", "bar_submit"));
        assertEquals(4, list.listRows().size());
    }

    @Test
    void lookupsOfANewFileWaitForRegionOrgAndPayer() {
        HostView view = run(NEW, "[['f7', 'welfarepayer'], ['f7', 'sinsurstd']]");
        // A new file lacks region, org and payer, so both lookups cancel and one tip per missing
        // field appears, in that order.
        assertEquals(Map.of("welfarepayer", "cancelled", "sinsurstd", "cancelled"), view.record.get("f7Rows"));
        assertEquals(List.of("tip: 请先选择社保管理属地。", "tip: 请先选择社保公积金管理组织。", "tip: 请先选择实际参保单位。"),
            view.record.get("notifications"));
    }
}
