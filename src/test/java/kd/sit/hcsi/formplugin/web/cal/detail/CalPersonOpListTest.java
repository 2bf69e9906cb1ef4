/*
 * Tests the operations of the calculated-person list, each run through the shared list setup with
 * task 100 and details 1001 and 1002. It covers the task lock held while adjusting, the rules for
 * selecting, importing and exporting adjustment data, confirm-then-act for export and delete,
 * audit against a closed task, push and withdraw, switching display schemes, and recalculation.
 * Several tests pass a grants string that closes the grant array and adds or replaces another
 * store table, such as a lock, a task or a scheme list.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.sit.sitbp.common.cache.SITAppCache;

class CalPersonOpListTest {
    /**
     * A grant row with only the user and no entity, org or permission item; the tests use it where
     * every operation should be allowed.
     */
    static final String ALL = "{user:7}";

    static HostView run(String grants, String events) {
        return CalPersonBaseTplListTest.run(grants, "", events);
    }

    static Object status(long id, String field) {
        return Store.find("hcsi_calperson", id).get(field);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> shown(HostView view, int i) {
        return ((List<Map<String, Object>>) view.record.get("formsShown")).get(i);
    }

    @Test
    void adjustHoldsTheTaskLockUntilTheAdjustPageCloses() {
        // Selecting both details opens the adjust page with their ids and leaves a lock row on the
        // task under the adjust operation key.
        HostView view = run(ALL, "[['select',[1001,1002]],['operation','donothing_adjustdetail']]");
        assertEquals("hcsi_sinsurresultadj", shown(view, 0).get("formId"));
        assertEquals(List.of(1001L, 1002L), ((Map<?, ?>) shown(view, 0).get("customParams")).get("personIdList"));
        assertEquals("donothing_adjustdetail", Store.rows("host_mutexlock").get(0).get("opkey"));
        // Closing the adjust page releases the lock and refreshes the list once.
        view = run(ALL, "[['select',[1001]],['operation','donothing_adjustdetail'],['@hcsi_sinsurresultadj','close']]");
        assertEquals(List.of(), Store.rows("host_mutexlock"));
        assertEquals(1, view.record.get("refreshed"));
        // Releasing the list page also frees the lock, even when the adjust page was never closed.
        run(ALL, "[['select',[1001]],['operation','donothing_adjustdetail'],['pageRelease']]");
        assertEquals(List.of(), Store.rows("host_mutexlock"));
    }

    @Test
    void aLockedTaskRefusesTheOperation() {
        // The added lock row holds task 100 for recalculation, so adjusting is refused with an
        // error naming both operations and no page opens.
        HostView view = run(ALL + "],host_mutexlock:[{entity:'hcsi_sinsurtask',pk:'100',opkey:'donothing_calpersonrecal'}",
            "[['select',[1001]],['operation','donothing_adjustdetail']]");
        assertEquals(List.of("error: 所属社保任务正在进行“重新计算”操作，不能进行“调整明细”操作。"), view.record.get("notifications"));
        assertNull(view.record.get("formsShown"));
    }

    @Test
    void adjustRefusesNoSelectionRowsNotAdjustableAndMoreThan1000() {
        // With nothing selected the operation only shows a tip.
        assertEquals(List.of("tip: 请选择要调整的社保明细。"), run(ALL, "[['operation','donothing_adjustdetail']]").record.get("notifications"));
        // Detail 1003 is in task 101 and has no calculated, unaudited state, so no selected row
        // can be adjusted.
        assertEquals(List.of("tip: 所选社保明细没有可调整的数据（已计算且未审核）。"),
            run(ALL, "[['select',[1003]],['operation','donothing_adjustdetail']]").record.get("notifications"));
        // Neither refusal leaves a lock row behind.
        assertEquals(List.of(), Store.rows("host_mutexlock"));
        StringBuilder rows = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        // Builds 1001 calculated, unaudited details of task 100 and selects them all, one more
        // than the 1000 limit.
        for (int i = 1; i <= 1001; i++) {
            rows.append(i == 1 ? "" : ",").append("{id:").append(i).append(",sinsurtask:100,calstatus:'2',status:'A',org:10}");
            ids.append(i == 1 ? "" : ",").append(i);
        }
        HostView view = run(ALL + "],hcsi_calperson:[" + rows, "[['select',[" + ids + "]],['operation','donothing_adjustdetail']]");
        assertEquals(List.of("tip: 一次最多调整1000条社保明细，请减少所选数据。"), view.record.get("notifications"));
    }

    @Test
    void adjustRecordsAndAdjustDataOpenForTheTask() {
        // Both operations open forms for the task without any selection.
        HostView view = run(ALL, "[['operation','donothing_viewadjust'],['operation','donothing_viewadjustdata']]");
        assertEquals(Map.of("taskId", 100L), shown(view, 0).get("customParams"));
        assertEquals("[sinsurtask.id = 100]", ((kd.bos.list.ListShowParameter) Fixture.open("hcsi_sinsuradjrec").getFormShowParameter())
            .getListFilterParameter().getQFilters().toString());
        // The adjust data form gets the list page id, and the list caches the item columns under
        // that id: items 5 and 6 with their names, but not sum item 9.
        assertEquals(Map.of("personPageId", view.getPageId(), "taskId", 100L), shown(view, 1).get("customParams"));
        assertEquals(Map.of("i5", "Pension (company)", "i6", "Pension (person)"),
            SITAppCache.get("hcsi_adjustitem").get(view.getPageId(), Map.class));
    }

    @Test
    void importOfAdjustDataNeedsAdjustableRows() {
        // The first import runs, since details 1001 and 1002 can still be adjusted. Auditing both
        // leaves none adjustable, so the last import is cancelled with a tip.
        HostView view = run(ALL, "[['operation','import_adjustdata'],['select',[1001,1002]],['operation','donothing_audit'],['operation','import_adjustdata']]");
        List<?> operations = (List<?>) view.record.get("operations");
        assertNull(((Map<?, ?>) operations.get(0)).get("cancelled"));
        assertEquals(true, ((Map<?, ?>) operations.get(operations.size() - 1)).get("cancelled"));
        assertEquals(List.of("tip: 没有可调整的社保明细（已计算且未审核），不能引入调整数据。"), view.record.get("notifications"));
        // A grant only for org 99 leaves the list empty, which gives a different tip from the
        // no-adjustable-rows case.
        view = run("{user:7,org:99}", "[['operation','import_adjustdata']]");
        assertEquals(List.of("tip: 社保明细列表没有数据，不能引入调整数据。"), view.record.get("notifications"));
    }

    @Test
    void exportOfAdjustDataCountsTheRowsOrSaysThereIsNothing() {
        // Exporting selected 1001 caches a count of 1. Then selecting 1003, which has no
        // adjustable data, only gives the nothing-to-export tip.
        HostView view = run(ALL, "[['select',[1001]],['operation','export_adjustdata'],['select',[1003]],['operation','export_adjustdata']]");
        assertEquals("1", view.getPageCache().get("export_adjustdatabillNum"));
        assertEquals(List.of("tip: 没有可引出的数据。"), view.record.get("notifications"));
    }

    @Test
    void exportOfAdjustDataWithNoSelectionCountsTheListWhenTheUserExportsAll() {
        // With no selection and the export-all option set, the count is taken from the whole list,
        // which holds the task's 2 details.
        HostView view = Fixture.run("{user:7," + CalPersonBaseTplListTest.STORE.formatted(ALL)
            + CalPersonBaseTplListTest.OPEN.formatted("").replace("list:true", "list:true,exportAll:true") + "events:[['operation','export_adjustdata']]}");
        assertEquals("2", view.getPageCache().get("export_adjustdatabillNum"));
    }

    @Test
    void exportOfAllDetailsAsksWithTheCountThenWritesTheFile() {
        // Each export is confirmed once, giving one download per run. The confirm message counts
        // the 2 details of the list when nothing is selected.
        HostView view = run(ALL, "[['operation','donothing_exportdetail'],['confirm','donothing_exportdetail','Yes'],"
            + "['operation','donothing_exportdetail'],['confirm','donothing_exportdetail','Yes']]");
        assertEquals("未选择数据，是否引出全部2条社保明细？", ((Map<?, ?>) ((List<?>) view.record.get("confirms")).get(0)).get("message"));
        assertEquals(2, ((List<?>) view.record.get("downloads")).size());
        // No lock is left once the exports finish.
        assertEquals(List.of(), Store.rows("host_mutexlock"));
    }

    @Test
    void deleteAsksWithTheCountAndRefreshesOnlyWhenRowsWentAway() {
        // The second delete of the already removed 1002 is confirmed again, but the list refreshes
        // only once, after the row that actually went away.
        HostView view = run(ALL, "[['select',[1002]],['operation','donothing_delete'],['confirm','donothing_delete','Yes'],"
            + "['operation','donothing_delete'],['confirm','donothing_delete','Yes']]");
        assertEquals("确定删除选中的1条社保明细吗？", ((Map<?, ?>) ((List<?>) view.record.get("confirms")).get(0)).get("message"));
        assertNull(Store.find("hcsi_calperson", 1002L));
        assertEquals(1, view.record.get("refreshed"));
    }

    @Test
    void auditAndUnauditUnlessTheTaskIsClosed() {
        // Audit moves status A to C and unaudit moves it back.
        run(ALL, "[['select',[1001]],['operation','donothing_audit']]");
        assertEquals("C", status(1001L, "status"));
        run(ALL, "[['select',[1001]],['operation','donothing_audit'],['operation','donothing_unaudit']]");
        assertEquals("A", status(1001L, "status"));
        // Task 100 is replaced by one with task status 4, treated as closed, so audit leaves the
        // detail unaudited and reports the task number.
        HostView view = run(ALL + "],hcsi_sinsurtask:[{id:100,number:'T-001',taskstatus:'4'}", "[['select',[1001]],['operation','donothing_audit']]");
        assertEquals("A", status(1001L, "status"));
        assertEquals(List.of("error: 社保任务T-001已关闭，不能审核。"), view.record.get("notifications"));
    }

    @Test
    void reportAndPushLogOpen() {
        run(ALL, "[['operation','donothing_viewcalreport'],['operation','donothing_viewpushlog']]");
        assertNotNull(Fixture.open("hcsi_sinsurgenrecord"));
        assertNotNull(Fixture.open("hcsi_insurpushlog"));
    }

    @Test
    void pushStartsFromThePushFormAndWithdrawGoesBack() {
        // The push starts only when the push form returns its data; closing that form then gives
        // the success note and marks the detail pushed.
        HostView view = run(ALL, "[['select',[1001]],['operation','donothing_push'],"
            + "['@hcsi_pushstart','returnData',{withholdtype:'1',withholddate:'2026-11-30',payrollgroup:'0'}],['@hcsi_pushstart','close']]");
        assertEquals("pushed", status(1001L, "pushstatus"));
        assertEquals(List.of("success: 推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。"), view.record.get("notifications"));
        // Withdraw after a push sets the status back to notpush.
        view = run(ALL, "[['select',[1001]],['operation','donothing_push'],['@hcsi_pushstart','returnData',{payrollgroup:'0'}],"
            + "['@hcsi_pushstart','close'],['operation','donothing_unpush']]");
        assertEquals("notpush", status(1001L, "pushstatus"));
        // Closing the push form without returned data pushes nothing and leaves no lock.
        run(ALL, "[['select',[1001]],['operation','donothing_push'],['@hcsi_pushstart','close']]");
        assertTrue(Store.rows("host_mutexlock").isEmpty());
        // A grant on the calculated-person entity alone lacks the push permission, so the push is
        // refused.
        view = run("{user:7,entity:'hcsi_calperson'}", "[['select',[1001]],['operation','donothing_push']]");
        assertEquals(List.of("error: 无“社保计算”的“推送至算薪”权限，请联系管理员。"), view.record.get("notifications"));
    }

    @Test
    void displaySchemeSwitchReopensTheListWithThePickedScheme() {
        // Picking scheme 700 in the scheme list and returning it reopens the detail list with that
        // scheme id.
        run(ALL, "[['operation','donothing_changedisplaysch'],['@hcsi_displayscheme','select',[700]],['@hcsi_displayscheme','returnSelection']]");
        assertEquals((Object) 700L, Fixture.open("hcsi_calpersonlist").getFormShowParameter().getCustomParam("displaySchId"));
        // Clearing the scheme table leaves the payer without any scheme, so the switch only shows
        // a tip.
        HostView view = run(ALL + "],hcsi_displayscheme:[", "[['operation','donothing_changedisplaysch']]");
        assertEquals(List.of("tip: 当前参保单位未配置显示方案，请配置完成后重新操作。"), view.record.get("notifications"));
    }

    @Test
    void recheckRunsInTheBackgroundBehindTheWaitPage() {
        // Recalculating the selected detail opens the progress page and then the wait page, and
        // refreshes the list once.
        HostView view = run(ALL, "[['select',[1001]],['operation','donothing_calpersonrecal']]");
        assertEquals("hcsi_loadingcalculation", shown(view, 0).get("formId"));
        assertEquals("hcsi_calcheckwait", shown(view, 1).get("formId"));
        assertEquals(1, view.record.get("refreshed"));
    }
}
