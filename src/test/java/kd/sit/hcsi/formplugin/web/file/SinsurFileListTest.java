/*
 * Covers the insurance file list: the base-exists column, the current-version filter, and the
 * version-list and unsubmitted-lookup variants. It also covers the new-file dialog, batch audit,
 * two-step delete, the change-status dialog and opening a file's page by number. The rest are
 * organisation- and app-limited filter choices, the 5000-row pick cap and the base toolbar forms.
 * Each test runs events through FileScenario and reads what the list view recorded.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.formplugin.web.file.FileScenario.LIST;
import static kd.sit.hcsi.formplugin.web.file.FileScenario.opened;
import static kd.sit.hcsi.formplugin.web.file.FileScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;

class SinsurFileListTest {
    /**
     * Unchecked cast of a recorded kind; T comes from the caller's target type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(HostView view, String kind) {
        return (T) view.record.get(kind);
    }

    private static List<Map<String, Object>> operations(HostView view) {
        return get(view, "operations");
    }

    @Test
    void listShowsWhetherEachFileHasBases() {
        HostView view = run(LIST, "[['loadList']]");
        // The list receives the permission item id as a custom parameter.
        assertEquals("47150e89000000ac", view.getFormShowParameter().getCustomParam("customHRPermItemId"));
        // Only file 1 has a row in hcsi_sibase, so only its cell reads 是.
        assertEquals(List.of(1L, 2L, 3L), get(view, "listRows"));
        assertEquals(List.of(Map.of("issetsinsurbase", "是"), Map.of("issetsinsurbase", "否"), Map.of("issetsinsurbase", "否")),
            get(view, "listCells"));
        assertEquals(List.of("number"), get(view, "hyperlinks"));
        // Marking file 3 non-current drops it on reload, so the list filters on iscurrentversion.
        Store.find("hcsi_sinsurfile", 3L).set("iscurrentversion", "0");
        view.loadList();
        assertEquals(List.of(1L, 2L), get(view, "listRows"));
    }

    @Test
    void selectAllSkipsTheBaseLookup() {
        // After select-all every cell reads 否, even for file 1 whose base exists.
        HostView view = run(LIST, "[['selectAll']]");
        assertEquals(List.of(Map.of("issetsinsurbase", "否"), Map.of("issetsinsurbase", "否"), Map.of("issetsinsurbase", "否")),
            get(view, "listCells"));
    }

    @Test
    void versionListDropsTheBaseColumnAndTheNumberLink() {
        HostView view = run("{formId: 'hcsi_sinsurfile', list: true, customParams: {hisPage: 'versionlist'}}", "[['loadList']]");
        assertEquals(List.of("number", "name", "status"), get(view, "listColumns"));
        assertEquals(List.of(), get(view, "hyperlinks"));
        Map<String, Object> visible = get(view, "visible");
        assertEquals(false, visible.get("bar_changesinsurstatus"));
        assertEquals(false, visible.get("sinsurbase"));
        // The version list sorts by number, then newest id first, and keeps non-current rows.
        assertEquals("number asc,id desc", get(view, "listOrder"));
        Store.find("hcsi_sinsurfile", 3L).set("iscurrentversion", "0");
        view.loadList();
        assertEquals(List.of(1L, 2L, 3L), get(view, "listRows"));
    }

    @Test
    void lookupOfUnsubmittedFilesDropsStatusFilters() {
        HostView view = run("{formId: 'hcsi_sinsurfile', list: true, customParams: {f7type: '1'}}", "[['loadList']]");
        // f7type 1 keeps the current-version filter and excludes statuses B and E, so file 3 in B
        // is dropped.
        assertEquals(List.of("iscurrentversion = 1", "status not in [B, E]"), get(view, "listFilters"));
        assertEquals(List.of(1L, 2L), get(view, "listRows"));
    }

    @Test
    void newFileOpensInADialogAndThenItsPage() {
        HostView list = run(LIST, "[['operation', 'new'], ['@hcsi_sinsurfile', 'propertyChanged', 'name', '赵六'],"
            + " ['@hcsi_sinsurfile', 'propertyChanged', 'status', 'A'], ['@hcsi_sinsurfile', 'operation', 'save']]");
        HostView dialog = opened("hcsi_sinsurfile");
        // The dialog returns the new id, which becomes sinsur_file_id of the base page opened
        // afterwards; the list refreshes once.
        Object newId = dialog.returnedData();
        assertTrue(dialog.isClosed());
        assertEquals(newId, Fixture.open("hcsi_filebase").getFormShowParameter().getCustomParam("sinsur_file_id"));
        assertEquals(1, (Integer) get(list, "refreshed"));
    }

    @Test
    void auditGoesInBatchesAndNeedsASelection() {
        HostView view = run(LIST, "[['select', [1, 2]], ['operation', 'audit'], ['select', []], ['operation', 'audit']]");
        // Two selected files audit in batches of 1000; with nothing selected the audit carries
        // only isListPage and is cancelled.
        assertEquals(Map.of("batchop_batchsize", "1000", "isListPage", "true"), operations(view).get(0).get("option"));
        assertEquals(Map.of("isListPage", "true"), operations(view).get(1).get("option"));
        assertEquals(true, operations(view).get(1).get("cancelled"));
    }

    @Test
    void deleteAsksFirstThenDeletesDraftsAndDiscardsTheRestWithTheSecondConfirmation() {
        HostView view = run(LIST, "[['select', [1, 2]], ['operation', 'donothing_delete'], ['confirm', 'donothing_delete_confirm', 'Yes']]",
            "host_grant: [{user: 7}], hbp_basedataconfig: [{entity: 'hcsi_sinsurfile', audit: true}]");
        List<Map<String, Object>> confirms = get(view, "confirms");
        // donothing_delete first only asks and is cancelled; the Yes answer reruns it as a second
        // confirmation in batches of 1000.
        assertEquals("暂存的档案会直接删除，已审核的档案将置为已废弃，确认继续？", confirms.get(0).get("message"));
        assertEquals(true, operations(view).get(0).get("cancelled"));
        assertEquals(Map.of("batchop_batchsize", "1000", "isSecondConfirm", "true"), operations(view).get(1).get("option"));
        assertNull(operations(view).get(1).get("cancelled"));
        assertEquals(List.of("success: 删除成功"), get(view, "notifications"));
        // File 1, in status A, is deleted outright while file 2, in C, is set to E, and the list
        // refreshes once.
        assertNull(Store.find("hcsi_sinsurfile", 1L));
        assertEquals("E", Store.find("hcsi_sinsurfile", 2L).getString("status"));
        assertEquals(1, (Integer) get(view, "refreshed"));
    }

    @Test
    void changeStatusOfOneFileIsPrefilledAndConfirmedWithTheDialogsData() {
        HostView view = run(LIST, "[['select', [1]], ['operation', 'do_changesinsurstatus'],"
            + " ['@hcsi_filechangestatus', 'propertyChanged', 'comment', '调整'], ['@hcsi_filechangestatus', 'operation', 'do_changesinsurstatus']]");
        HostView dialog = opened("hcsi_filechangestatus");
        // With one file selected the dialog is prefilled with its insurance status and effective
        // date, and the typed comment returns with them.
        assertEquals("1", dialog.getModel().getValue("sinsurstatus"));
        assertEquals(Map.of("sinsurstatus", "1", "bsed", "2024-01-01", "comment", "调整"), dialog.returnedData());
        Map<String, Object> confirm = operations(view).get(1);
        assertEquals("do_changesinsurstatusconfirm", confirm.get("key"));
        // The dialog data travels as JSON in returnData of a confirm operation, which is followed
        // by a refresh and lands on file 1.
        assertEquals(Map.of("changeSinsurStatus", "true", "dataSrc", "PAGE",
            "returnData", "{\"comment\":\"调整\",\"sinsurstatus\":\"1\",\"bsed\":\"2024-01-01\"}"), confirm.get("option"));
        assertEquals("refresh", operations(view).get(2).get("key"));
        assertEquals("调整", Store.find("hcsi_sinsurfile", 1L).getString("comment"));
    }

    @Test
    void changeStatusOfSeveralFilesIsNotPrefilledAndNeedsAQualifyingFile() {
        HostView view = run(LIST, "[['select', [1, 2]], ['operation', 'do_changesinsurstatus'], ['select', [3]], ['operation', 'do_changesinsurstatus']]");
        List<Map<String, Object>> shown = get(view, "formsShown");
        // Two selected files open the dialog with both prefill parameters null; file 3 alone, in
        // status B, gets a tip instead of a dialog.
        assertEquals(1, shown.size());
        Map<String, Object> none = new HashMap<>();
        none.put("sinsurstatus", null);
        none.put("bsed", null);
        assertEquals(none, shown.get(0).get("customParams"));
        assertEquals(List.of("tip: 只有当前版本且状态为暂存或已审核的档案可以变更保险状态。"), get(view, "notifications"));
    }

    @Test
    void numberOpensTheFilesPageUnlessTheFileIsGone() {
        // Id 9 has no row, so only the click on file 1 opens a page and the other gives the
        // deleted-file error.
        HostView view = run(LIST, "[['hyperlink', 'number', 1], ['hyperlink', 'number', 9]]");
        List<Map<String, Object>> shown = get(view, "formsShown");
        assertEquals(1, shown.size());
        assertEquals("hcsi_filebase", shown.get(0).get("formId"));
        // The page gets the file id, its employee and status, and adjustTmp false.
        assertEquals(Map.of("sinsur_file_id", 1L, "employeeId", 11L, "adjustTmp", "false", "status", "A"), shown.get(0).get("customParams"));
        assertEquals(List.of("error: 参保档案已被删除，请刷新后重试。"), get(view, "notifications"));
    }

    @Test
    void numberOfALookupListKeepsTheDefaultOpen() {
        // In a lookup list the number click opens the file form itself rather than its base page.
        HostView view = run("{formId:'hcsi_sinsurfile',list:true,lookUp:true}", "[['hyperlink', 'number', 1]]");
        List<Map<String, Object>> shown = get(view, "formsShown");
        assertEquals("hcsi_sinsurfile", shown.get(0).get("formId"));
    }

    @Test
    void filterChoicesFollowTheUsersOrganisationsAndTheApp() {
        HostView view = run(LIST, "[['f7Select', 'org.name', 'bos_org'], ['columnFilter', 'empgroup.id']]",
            "host_grant: [{user: 7, org: 31}]");
        // The org picker offers only granted org 31, and the empgroup column offers only hcsi
        // group 5.
        assertEquals(List.of("id in [31]"), get(view, "f7Filters"));
        assertEquals(List.of("id in [5]"), get(view, "columnFilters"));
        view = run(LIST, "[['columnFilter', 'welfarepayer.name']]", "host_grant: [{user: 7, org: 31}]");
        // With an org grant the payer column is limited by org; without one it gets no filter.
        assertEquals(List.of("org in [31]"), get(view, "columnFilters"));
        view = run(LIST, "[['columnFilter', 'welfarepayer.name']]");
        assertEquals(List.of(), get(view, "columnFilters"));
    }

    @Test
    void pickingFilesForBaseGenerationIsCappedAt5000() {
        // Joins 5001 ids with commas; cutting at the last comma leaves exactly 5000, which passes.
        String many = IntStream.rangeClosed(1, 5001).mapToObj(String::valueOf).collect(Collectors.joining(","));
        String picker = "{formId: 'hcsi_sinsurfile', list: true, parentFormId: 'hcsi_genbasepre'}";
        HostView view = run(picker, "[['select', [" + many + "]], ['click', 'btnok']]");
        assertEquals(List.of("tip: 最多选择5000条数据。"), get(view, "notifications"));
        view = run(picker, "[['select', [" + many.substring(0, many.lastIndexOf(',')) + "]], ['click', 'btnok']]");
        assertNull(get(view, "notifications"));
    }

    @Test
    void baseToolbarOpensTheBasesGenerationAndCalculationRecords() {
        HostView view = run(LIST, "[['operation', 'donothing_viewsibase'], ['operation', 'donothing_genbasebyrule'],"
            + " ['operation', 'donothing_viewbasecalrecord']]");
        List<Map<String, Object>> shown = get(view, "formsShown");
        // The bases list and the calculation records open as bos_list with page ids made of the
        // list's page id plus a suffix, while generation opens its own form.
        assertEquals(List.of("bos_list", "hcsi_genbasepre", "bos_list"), shown.stream().map(f -> f.get("formId")).toList());
        assertEquals(view.getPageId() + "sIBaseListForm", shown.get(0).get("pageId"));
        // The opened bases list is bound to entity hcsi_sibase.
        assertEquals("hcsi_sibase", Fixture.open("hcsi_sibase").getEntityId());
        assertEquals(view.getPageId() + "_basecalrec", shown.get(2).get("pageId"));
    }
}
