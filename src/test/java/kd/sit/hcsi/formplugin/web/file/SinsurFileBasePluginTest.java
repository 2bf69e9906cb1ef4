/*
 * Drives the base page that a click on a file number in the list opens, over the FileScenario
 * store. It covers the toolbar for each file status, the no-primary-position warning and deleted
 * files. It also covers the parameters given to the embedded edit and summary pages and how
 * toolbar operations are relayed to the edit page.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.formplugin.web.file.FileScenario.LIST;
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

class SinsurFileBasePluginTest {
    /**
     * Unchecked cast of what the view recorded under a kind; the caller's target type decides T,
     * so a mismatch fails only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(HostView view, String kind) {
        return (T) view.record.get(kind);
    }

    private static List<Object> operationKeys(HostView view) {
        List<Map<String, Object>> operations = get(view, "operations");
        // Prefixes cancelled operations with "cancelled " so one list shows an attempt and its
        // cancellation, e.g. refresh then cancelled refresh.
        return operations.stream().map(o -> o.get("cancelled") == null ? o.get("key") : "cancelled " + o.get("key")).toList();
    }

    @Test
    void pageShowsTheToolbarOfTheFilesStatusAndWarnsWithoutPrimaryPosition() {
        HostView page = openFile("");
        // File 1 is in status A, so submit shows while unsubmit and the validate map stay hidden.
        assertEquals(Map.of("bar_submit", true, "bar_unsubmit", false, "validatemap", false), get(page, "visible"));
        assertNull(get(page, "notifications"));
        assertEquals(1L, page.getModel().getDataEntity().getLong("sinsurfile.id"));
        // File 3 is in status B and its employee 13 has no position row, which gives the reverse
        // toolbar and the warning.
        run(LIST, "[['hyperlink', 'number', 3]]");
        page = Fixture.open("hcsi_filebase");
        assertEquals(Map.of("bar_submit", false, "bar_unsubmit", true, "validatemap", true), get(page, "visible"));
        assertEquals(List.of("error: 档案对应人员无主任职，请及时修改。"), get(page, "notifications"));
        // An id with no stored file gives the deleted-file error and records no visibility.
        page = run("{formId: 'hcsi_filebase', customParams: {sinsur_file_id: 9000000000}}", "[]");
        assertEquals(List.of("error: 参保档案已被删除，请刷新后重试。"), get(page, "notifications"));
        assertNull(get(page, "visible"));
    }

    @Test
    void embeddedPagesGetTheFilesParamsTheirPageIdsAndAnchors() {
        HostView page = openFile("");
        HostView edit = Fixture.open("hcsi_sinsurfile");
        HostView summary = Fixture.open("hcsi_sinsurfile_summary");
        assertEquals(1L, (Long) edit.getFormShowParameter().getCustomParam("sinsur_file_id"));
        assertEquals("id", edit.getFormShowParameter().getCustomParam("customerKeyProp"));
        // The summary page gets employee 11 of file 1 instead of the file id, and no key property.
        assertEquals(11L, (Long) summary.getFormShowParameter().getCustomParam("employeeId"));
        assertNull(summary.getFormShowParameter().getCustomParam("customerKeyProp"));
        assertTrue(page.getPageCache().get("pageids").contains("\"hcsi_sinsurfile\":\"" + edit.getPageId() + "\""));
        assertEquals(Map.of("anchorcontrolap", List.of("hcsi_sinsurfile:参保信息")), get(page, "anchors"));
    }

    @Test
    void refreshOfADeletedFileIsRefused() {
        run(LIST, "[['hyperlink', 'number', 1], ['@hcsi_filebase', 'operation', 'refresh']]");
        HostView page = Fixture.open("hcsi_filebase");
        assertEquals("false", page.getFormShowParameter().getCustomParam("isOnlyView"));
        // Deleting the row after the page opened makes refresh start and then cancel itself.
        Store.delete("hcsi_sinsurfile", new kd.bos.orm.query.QFilter("id", "=", 1L));
        page.invokeOperation("refresh");
        assertEquals(List.of("refresh", "cancelled refresh"), operationKeys(page));
        assertEquals(List.of("error: 参保档案已被删除，请刷新后重试。"), get(page, "notifications"));
    }

    @Test
    void submitWaitsForTheEditPageUnlessTheUserGoesOn() {
        // The edit operation leaves the edit page unsaved, so submit stops with a tip and file 1
        // stays in A.
        HostView page = openFile(", ['@hcsi_sinsurfile', 'operation', 'edit'], ['@hcsi_filebase', 'operation', 'donothing_submit']");
        assertEquals(List.of("tip: 参保信息页面没有保存，不能进行提交操作。"), get(page, "notifications"));
        assertEquals("A", Store.find("hcsi_sinsurfile", 1L).getString("status"));
        // Yes to the continue confirmation reruns submit, which moves file 1 to B, updates
        // mainStatus and clears the cached answer.
        page.confirm("confirm_continue:donothing_submit", kd.bos.form.MessageBoxResult.Yes);
        assertEquals("B", Store.find("hcsi_sinsurfile", 1L).getString("status"));
        assertEquals("B", page.getFormShowParameter().getCustomParam("mainStatus"));
        assertNull(page.getPageCache().get("confirm_continue_result"));
    }

    @Test
    void toolbarRelaysSubmitUnsubmitAuditOfTheRightStatusRefreshAndClose() {
        HostView page = openFile(", ['@hcsi_filebase', 'operation', 'donothing_submit'], ['@hcsi_filebase', 'operation', 'donothing_unsubmit']");
        assertEquals("A", Store.find("hcsi_sinsurfile", 1L).getString("status"));
        page.invokeOperation("donothing_validate");
        assertEquals("A", Store.find("hcsi_sinsurfile", 1L).getString("status"));
        // Each donothing_ operation runs the real one on the edit page; audit fails because
        // unsubmit returned file 1 to A.
        assertEquals(List.of("submit", "unsubmit", "audit"), operationKeys(Fixture.open("hcsi_sinsurfile")).subList(0, 3));
        assertEquals(List.of("success: 提交成功", "success: 撤销成功", "error: 社保档案F001不是已提交状态，不能审核。"), get(page, "operationResults"));
        page.invokeOperation("donothing_refresh");
        page.invokeOperation("donothing_close");
        // Submit and unsubmit are each followed by a refresh and validate is not; donothing_close
        // ends in close, which closes the page.
        assertEquals(List.of("donothing_submit", "refresh", "donothing_unsubmit", "refresh", "donothing_validate",
            "donothing_refresh", "refresh", "donothing_close", "close"), operationKeys(page));
        assertTrue(page.isClosed());
        assertFalse(Fixture.open("hcsi_filebase") == page);
    }
}
