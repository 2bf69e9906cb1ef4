/*
 * Drives the social insurance task list through scenarios that load a fixed set of payer, task,
 * file and detail rows. Each scenario opens the list as user 1 and replays selections, operations,
 * confirms and events sent to child pages. The tests check the record the host view keeps
 * (notifications, shown forms, refreshes, downloads) and the store rows left afterwards. Several
 * operations take mutex locks on the tasks, and most tests assert that no lock is left once the
 * run ends. Exports are read back with Apache POI.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

class SocialInsuranceTaskListTest {
    /** Two tasks of one payer; task 1001 has two calculated details, task 1002 is audited and on standard Std B. */
    private static final String STORE = "host_grant:[{user:1,org:100}],"
        + "sitbs_welfarepayer:[{id:11,name:'Payer A',org:100}],sitbs_sinsurstd:[{id:31,name:'Std A'},{id:32,name:'Std B'}],"
        + "sitbs_insuranceitem:[{id:41,name:'养老保险单位'}],"
        + "hcsi_sinsurtask:[{id:1001,number:'T-001',welfarepayer:11,org:100,status:'A',taskstatus:'1',mulsinsurstd:[{fbasedataid:31}],mulwelfaretype:[{fbasedataid_id:61}]},"
        + "{id:1002,number:'T-002',welfarepayer:11,org:100,status:'C',taskstatus:'1',mulsinsurstd:[{fbasedataid:32}]}],"
        + "hcsi_sinsurfile:[{id:501,number:'F-01'},{id:502,number:'F-02'}],"
        + "hcsi_calperson:[{id:701,sinsurtask:1001,org:100,sinsurfilev:501,calstatus:'2',status:'A',pushstatus:'notpush',entryentity:[{insuranceitem:41,itemvalue:320.5}]},"
        + "{id:702,sinsurtask:1001,org:100,sinsurfilev:502,calstatus:'1',status:'A',pushstatus:'notpush',entryentity:[{insuranceitem:41,itemvalue:100}]}]";

    /**
     * extraStore is appended directly after STORE inside the store braces, so a non-empty value
     * must start with a comma; pass an empty string to use the base rows only.
     */
    private static HostView run(String extraStore, String events) {
        return Fixture.run("{user:1,store:{" + STORE + extraStore + "},open:{formId:'hcsi_sinsurtask',list:true},events:" + events + "}");
    }

    /**
     * Reads one kind of host record as a list, with an unchecked cast to the element type the
     * caller expects.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> recorded(HostView view, String kind) {
        return (List<T>) view.record.get(kind);
    }

    /**
     * Reads the current store row, so it reflects changes made by the run and is null once the
     * task is deleted.
     */
    private static DynamicObject task(long id) {
        return Store.find("hcsi_sinsurtask", id);
    }

    @Test
    void taskLockedByAnotherControlledOperationIsRefusedWithItsNameAndOwnLocksAreReleased() {
        // The first pair selects only task 1002, which the stored lock holds for
        // donothing_updatecal, so the cancel is refused with a notification. The second pair
        // selects both tasks, so 1001 is cancelled and 1002 is reported in the result form.
        HostView view = run(",host_mutexlock:[{entity:'hcsi_sinsurtask',pk:'1002',opkey:'donothing_updatecal'}]",
            "[['select',[1002]],['operation','donothing_cancel'],['select',[1001,1002]],['operation','donothing_cancel']]");
        assertEquals(List.of("error: 社保任务T-002正在进行“更新计算”操作，不能进行“取消计算”操作。"), recorded(view, "notifications"));
        // A successful cancel sets the task's calstatus to "0".
        assertEquals("0", task(1001).getString("calstatus"));
        assertEquals(1, view.record.get("refreshed"));
        // Only the pre-existing lock is left: the locks the cancels took are released, and the
        // other operation's lock is untouched.
        assertEquals(List.of("donothing_updatecal"), Store.rows("host_mutexlock").stream().map(r -> r.getString("opkey")).toList());
        Map<?, ?> shown = (Map<?, ?>) ((Map<?, ?>) recorded(view, "formsShown").get(0)).get("customParams");
        // The title counts 2 selected rows, 1 success (1001) and 1 failure (1002), and the
        // failure's message is listed under messages.
        assertEquals("共2条数据，取消计算成功1条，失败1条", shown.get("title"));
        assertEquals(List.of("社保任务T-002正在进行“更新计算”操作，不能进行“取消计算”操作。"), shown.get("messages"));
    }

    @Test
    void errorsOfAnUncontrolledOperationAreSummed() {
        // Submit is not lock-controlled, so both tasks are tried. 1002 fails its status check
        // because its status is 'C', while 1001 with 'A' passes.
        HostView view = run("", "[['select',[1001,1002]],['operation','submit']]");
        Map<String, Object> shown = recorded(view, "formsShown").stream().map(f -> (Map<String, Object>) f).findFirst().get();
        assertEquals("共2条数据，提交成功1条，失败1条", ((Map<?, ?>) shown.get("customParams")).get("title"));
        assertEquals(List.of("社保任务T-002不是暂存状态，不能提交。"), ((Map<?, ?>) shown.get("customParams")).get("messages"));
    }

    @Test
    void listAndFilterPanelAreLimited() {
        // The filter on the standard's name through the multi-select field keeps only 1002, whose
        // standard is 32, Std B.
        HostView view = run("", "[['filterList','mulsinsurstd.fbasedataid.name','=','Std B'],"
            + "['filterContainerInit',{'welfarepayer.org.name':100,number:'T'}],['columnFilter','welfarepayer.name'],['f7Select','welfarepayer.org','bos_org']]");
        assertEquals(List.of(1002L), view.record.get("listRows"));
        Map<?, ?> defaults = (Map<?, ?>) view.record.get("filterDefaults");
        // The filter panel drops the default for the payer's org name but keeps the number default
        // T.
        assertNull(defaults.get("welfarepayer.org.name"));
        assertEquals("T", defaults.get("number"));
        // Both the column filter on payer name and the org lookup are narrowed to org 100, the
        // only org granted to user 1.
        assertEquals(List.of("org in [100]"), view.record.get("columnFilters"));
        assertEquals(List.of("id in [100]"), view.record.get("f7Filters"));
    }

    @Test
    void numberOpensTheCalculationDetailOfItsTaskUnlessDeleted() {
        // Task 1003 is not in the store, so the second click only notifies that the data was
        // deleted and opens nothing.
        HostView view = run("", "[['hyperlink','number',1001],['hyperlink','number',1003]]");
        Map<?, ?> shown = (Map<?, ?>) recorded(view, "formsShown").get(0);
        assertEquals("hcsi_calpersonlist", shown.get("formId"));
        assertEquals(1001L, ((Map<?, ?>) shown.get("customParams")).get("taskId"));
        assertEquals(1, recorded(view, "formsShown").size());
        assertEquals(List.of("error: 数据已被删除，请刷新后重试。"), recorded(view, "notifications"));
    }

    @Test
    void numberOfALookupListKeepsTheDefaultOpen() {
        // With lookUp set, the number link keeps the default open, so the first form shown is the
        // task form itself rather than the detail list.
        HostView view = Fixture.run("{user:1,store:{" + STORE + "},open:{formId:'hcsi_sinsurtask',list:true,lookUp:true},events:[['hyperlink','number',1001]]}");
        assertEquals("hcsi_sinsurtask", ((Map<?, ?>) recorded(view, "formsShown").get(0)).get("formId"));
    }

    @Test
    void auditAuditsTheCalculatedDetailsAndShowsTheResultWhenItsProgressCloses() {
        // The audit runs behind a progress page, and closing that page shows the result form and
        // refreshes the list.
        HostView view = run("", "[['select',[1001]],['operation','donothing_audit'],['@hcsi_opprogress','close']]");
        // Only detail 701, with calstatus '2', is audited to 'C'. Detail 702, with calstatus '1',
        // stays 'A' and is the one failure in the title.
        assertEquals("C", Store.find("hcsi_calperson", 701L).getString("status"));
        assertEquals("A", Store.find("hcsi_calperson", 702L).getString("status"));
        // The result is the second form shown, after the progress page.
        Map<?, ?> result = (Map<?, ?>) recorded(view, "formsShown").get(1);
        assertEquals("共2条数据，审核成功1条，失败1条", ((Map<?, ?>) result.get("customParams")).get("title"));
        assertEquals(1, view.record.get("refreshed"));
        assertEquals("审核成功", Store.rows("host_oplog").get(0).getString("message"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void unauditIsRefusedForAClosedTask() {
        // The task is first closed through the confirm callback confirm_calbackid_closetask.
        // Unaudit on the closed task is then refused, and no lock is left.
        HostView view = run("", "[['select',[1001]],['operation','donothing_close'],['confirm','confirm_calbackid_closetask','Yes'],"
            + "['operation','donothing_unaudit']]");
        assertEquals(List.of("error: 社保任务T-001已关闭，不能反审核。"), recorded(view, "notifications"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void exportWritesTheDetailsOfTheSelectedTasksToAWorkbook() throws Exception {
        // Task 1002 has no details, so the workbook has a single sheet, named after task 1001's
        // number.
        HostView view = run("", "[['select',[1001,1002]],['operation','donothing_exportdetail']]");
        List<String> downloads = recorded(view, "downloads");
        try (Workbook book = new XSSFWorkbook(new FileInputStream(downloads.get(0)))) {
            Sheet sheet = book.getSheet("T-001");
            // The header row holds the insurance item's name in column 3. Rows 1 and 2 are details
            // 701 and 702, so the last row index is 2, and 702 is exported despite its calstatus
            // '1'.
            assertEquals("养老保险单位", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("F-01", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(320.5, sheet.getRow(1).getCell(3).getNumericCellValue());
            assertEquals(2, sheet.getLastRowNum());
            assertEquals(1, book.getNumberOfSheets());
        }
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void exportFollowsTheColumnsAndOrderOfTheTasksDisplayScheme() throws Exception {
        // Scheme 81 applies to payer 11 with status 'C' and enabled. It lists the file number
        // first and the item second, under its own show names, and sorts by file number in
        // descending order.
        HostView view = run(",hcsi_displayscheme:[{id:81,welfarepayer:[{fbasedataid:11}],status:'C',enable:'1',orderby:'sinsurfilev.number desc',"
            + "entryentity:[{field:'sinsurfilev.number',showname:'档案编号'},{itemclasstype:'sitbs_insuranceitem',item:41,showname:'单位养老'}]}]",
            "[['select',[1001]],['operation','donothing_exportdetail']]");
        try (Workbook book = new XSSFWorkbook(new FileInputStream((String) recorded(view, "downloads").get(0)))) {
            Sheet sheet = book.getSheet("T-001");
            assertEquals("单位养老", sheet.getRow(0).getCell(1).getStringCellValue());
            // Descending order puts F-02 (value 100) in row 1 before F-01 (value 320.5) in row 2,
            // and the item column moves to index 1.
            assertEquals("F-02", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(100.0, sheet.getRow(1).getCell(1).getNumericCellValue());
            assertEquals(320.5, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void exportWithoutSelectionAsksForTheTasksAndTellsWhenNothingIsThere() {
        // The confirm page returns task ids as a Base64-serialized ArrayList of Longs; here it
        // holds only task 1002, which has no details.
        String taskIds = SerializationUtils.serializeToBase64(new java.util.ArrayList<>(List.of(1002L)));
        HostView view = run("", "[['operation','donothing_exportdetail'],['@hcsi_sintaskconfirm','returnData',{taskIds:'" + taskIds
            + "'}],['@hcsi_sintaskconfirm','close']]");
        assertEquals("hcsi_sintaskconfirm", ((Map<?, ?>) recorded(view, "formsShown").get(0)).get("formId"));
        // With nothing to export, the user gets a tip, the log records a failed export and no lock
        // remains.
        assertEquals(List.of("tip: 所选任务内，没有可导出的社保明细数据。"), recorded(view, "notifications"));
        assertEquals("导出社保明细失败", Store.rows("host_oplog").get(0).getString("message"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void updateCalculationChecksTheTasksCalculatesThemAndShowsTheWaitAndProgressPages() {
        // The extra rows add file 601 of payer 11 on standard 31, whose item 41 applies rate 0.16
        // to the company base of welfare type 61. The file's company base for that type is 10000.
        HostView view = run(",sitbs_welfaretype:[{id:61}],hcsi_sibase:[{sinsurfile:601,welfaretype:61,paybaseofcompany:10000}]"
            + ",sitbs_insuranceitem:[{id:41,welfaretype:61,insurtypeattr:'paybaseofcompany'}]"
            + ",sitbs_sinsurstd:[{id:31,entryentity:[{insuranceitem:41,rate:0.16}]}]"
            + ",hcsi_sinsurfile:[{id:601,number:'F-11',welfarepayer:11,status:'C',sinsurstd:31,iscurrentversion:'1'}]",
            "[['select',[1001,1002]],['operation','donothing_updatecal'],['@hcsi_loadingcalculation','close']]");
        assertTrue((Integer) view.record.get("refreshed") >= 1);
        assertTrue(recorded(view, "formsShown").stream().anyMatch(f -> "hcsi_calcheckwait".equals(((Map<?, ?>) f).get("formId"))));
        // Update calculation creates one detail for file 601 with item value 10000 × 0.16 = 1600.
        // compareTo is used so the stored decimal's scale does not matter.
        List<DynamicObject> details = Store.select("hcsi_calperson", new kd.bos.orm.query.QFilter("sinsurfile", "=", 601L));
        assertEquals(1, details.size());
        assertEquals(0, new java.math.BigDecimal("1600").compareTo(
            details.get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue")));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void launchOpensTheLaunchDialogWhoseResultOpensTheWaitPage() {
        // The cacheUUID returned by the launch dialog is passed as a custom param to the wait page
        // that opens when the dialog closes.
        HostView view = run("", "[['operation','donothing_launchcal'],['@hcsi_launchcalculate','returnData',{cacheUUID:'U1'}],"
            + "['@hcsi_launchcalculate','close']]");
        assertEquals("hcsi_launchcalculate", ((Map<?, ?>) recorded(view, "formsShown").get(0)).get("formId"));
        Map<?, ?> wait = (Map<?, ?>) recorded(view, "formsShown").get(1);
        assertEquals("hcsi_calcheckwait", wait.get("formId"));
        assertEquals("U1", ((Map<?, ?>) wait.get("customParams")).get("cacheUUID"));
    }

    @Test
    void closeAsksFirstAndClosesOnYes() {
        // The first close is answered No and changes nothing; the second is answered Yes.
        HostView view = run("", "[['select',[1001]],['operation','donothing_close'],['confirm','confirm_calbackid_closetask','No'],"
            + "['operation','donothing_close'],['confirm','confirm_calbackid_closetask','Yes']]");
        // The confirm message counts the selected tasks, here one.
        assertEquals("选中的1条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？",
            ((Map<?, ?>) recorded(view, "confirms").get(0)).get("message"));
        // Closing on Yes sets taskstatus to '4', refreshes the list once and logs one success.
        assertEquals("4", task(1001).getString("taskstatus"));
        assertEquals(1, view.record.get("refreshed"));
        assertEquals("关闭成功", Store.rows("host_oplog").get(0).getString("message"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void deleteAsksFirstAndIsRefusedWithoutRight() {
        // Delete has its own confirm, whose callback id is the operation key.
        HostView view = run("", "[['select',[1001]],['operation','donothing_deletetask'],['confirm','donothing_deletetask','Yes']]");
        assertEquals("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", ((Map<?, ?>) recorded(view, "confirms").get(0)).get("message"));
        assertNull(task(1001));
        assertEquals("删除成功", Store.rows("host_oplog").get(0).getString("message"));

        // This run starts again from STORE, so task 1001 exists, and user 2 has no host_grant row.
        // The same delete is therefore refused and logged as a failure.
        Fixture.run("{user:2,store:{" + STORE + "},open:{formId:'hcsi_sinsurtask',list:true},"
            + "events:[['select',[1001]],['operation','donothing_deletetask'],['confirm','donothing_deletetask','Yes']]}");
        assertTrue(task(1001) != null);
        assertEquals("删除失败", Store.rows("host_oplog").get(0).getString("message"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void reportAndPushLogOpenTheirLists() {
        HostView view = run("", "[['operation','donothing_viewcalreport'],['operation','donothing_viewpushlog']]");
        assertEquals("hcsi_sinsurgenrecord", Fixture.open("hcsi_sinsurgenrecord").getEntityId());
        // Neither operation needs a selection. Each opens its own list, and the push log list gets
        // isHsas set to false.
        assertEquals(Boolean.FALSE, Fixture.open("hcsi_insurpushlog").getFormShowParameter().getCustomParam("isHsas"));
        assertEquals(2, recorded(view, "formsShown").size());
    }

    @Test
    void pushSendsTheCalculatedDetailsToPayrollAndWithdrawTakesThemBack() {
        // The push start dialog receives the selected task ids as a JSON array string and returns
        // them with the withholding settings.
        HostView view = run("", "[['select',[1001]],['operation','donothing_push'],['@hcsi_pushstart','returnData',"
            + "{dataIds:'[1001]',withholddate:'2026-11-30',withholdtype:'1',payrollgroup:'0'}],['@hcsi_pushstart','close']]");
        assertEquals("[1001]", ((Map<?, ?>) ((Map<?, ?>) recorded(view, "formsShown").get(0)).get("customParams")).get("taskIds"));
        // Only the calculated detail 701 is pushed. It is marked pushed and copied to one
        // hsas_insurancedata row, and one push log row with push type '1' counts one success.
        assertEquals("pushed", Store.find("hcsi_calperson", 701L).getString("pushstatus"));
        assertEquals("notpush", Store.find("hcsi_calperson", 702L).getString("pushstatus"));
        assertEquals(List.of(701L), Store.rows("hsas_insurancedata").stream().map(r -> r.get("calpersonid")).toList());
        DynamicObject log = Store.rows("hcsi_insurpushlog").get(0);
        assertEquals("1", log.getString("pushtype"));
        assertEquals(1, log.getInt("successcount"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());

        // The first withdraw takes 701 back and removes its payroll row. The second finds nothing
        // pushed and adds an error notification.
        view.invokeOperation("donothing_unpush");
        view.invokeOperation("donothing_unpush");
        assertEquals("notpush", Store.find("hcsi_calperson", 701L).getString("pushstatus"));
        assertTrue(Store.rows("hsas_insurancedata").isEmpty());
        assertEquals("error: 所选任务内，不存在可撤回推送的社保明细数据。", recorded(view, "notifications").get(2));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }

    @Test
    void pushNeedsThePushRightAndSomethingToPush() {
        // Replacing the org grant with an entity-only grant on hcsi_calperson leaves user 1
        // without the push right, so push is refused.
        HostView view = Fixture.run("{user:1,store:{" + STORE.replace("host_grant:[{user:1,org:100}]",
            "host_grant:[{user:1,entity:'hcsi_calperson'}]") + "},open:{formId:'hcsi_sinsurtask',list:true},"
            + "events:[['select',[1001]],['operation','donothing_push']]}");
        assertEquals(List.of("error: 无“社保计算”的“推送至算薪”权限，请联系管理员。"), recorded(view, "notifications"));
        // Task 1002 has no details, so push finds nothing to send.
        HostView other = run("", "[['select',[1002]],['operation','donothing_push']]");
        assertEquals(List.of("error: 所选任务内，不存在可推送至算薪的社保明细数据。"), recorded(other, "notifications"));
        assertTrue(Store.rows("host_mutexlock").isEmpty());
    }
}
