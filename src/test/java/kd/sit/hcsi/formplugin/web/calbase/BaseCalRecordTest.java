/*
 * Drives base calculation record 700 through the detail edit page, the record list's number link
 * and the progress dialog. The edit page disables a written-back grid and enables base cells
 * according to each welfare type's attributes. The progress dialog derives its counts and
 * percentage from the record's totals and polls them again on each progress event. Closing the
 * dialog while it runs hands the polling to a background task, and reopening it from the task card
 * ties it back to that task.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static kd.sit.hcsi.formplugin.web.calbase.BaseCalData.fromRecordList;
import static kd.sit.hcsi.formplugin.web.calbase.BaseCalData.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Fixture;
import host.HostRunner;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

/** The record list, the detail edit page, the progress dialog and the background task of a base calculation. */
class BaseCalRecordTest {
    /** Record 700: 4 files, 1 calculated, 1 failed; details 801 (written back) and 802 of it, 803 of another record. */
    static final String RECORD = ",hcsi_basecalrec:[{id:700,number:'BCR700',sinsurfiletotal:4,caltotal:1,fail:1,starttime:'2026-01-01 10:00:00'}],"
        + "hcsi_basecaldet:[{id:801,basecalrec:700,sinsurfile:501,writestatus:'1',entryentity:[{welfaretype:1},{welfaretype:2},{welfaretype:3}]},"
        + "{id:802,basecalrec:700,writestatus:'0',entryentity:[{welfaretype:1}]},{id:803,basecalrec:701}]";
    /**
     * Opens the progress dialog for record 700 on top of the record list.
     */
    static final String SHOW_PROGRESS = "['show',{formId:'hcsi_basecalprogress',customParams:{recordId:700}}]";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> recorded(HostView view, String kind) {
        // Reads one kind of record as a map keyed by control key, or by field and row.
        return (Map<String, Object>) view.record.get(kind);
    }

    @Test
    void detailEditLocksAWrittenBackGridAndEnablesBaseCellsByTheWelfareTypesSettings() {
        // Detail 801 has writestatus '1' and a file, so its grid is disabled as a whole.
        HostView written = Fixture.run("{user:1,store:{" + BaseCalData.STORE + RECORD + "},open:{formId:'hcsi_basecaldet',pkId:801},events:[]}");
        Map<String, Object> enable = recorded(written, "enable");
        assertEquals(false, enable.get("entryentity"));
        // Keys are field#row. Row 0 is welfare type 1, with both bases enabled; row 1 is type 2,
        // with only the company base; row 2 is type 3, with neither.
        assertEquals(List.of(true, true, false, true, false, false), List.of(enable.get("paybaseofemployee#0"), enable.get("paybaseofcompany#0"),
            enable.get("paybaseofemployee#1"), enable.get("paybaseofcompany#1"), enable.get("paybaseofemployee#2"), enable.get("paybaseofcompany#2")));
        // not written back and without a file: the grid and its cells keep their state
        assertNull(Fixture.run("{user:1,store:{" + BaseCalData.STORE + RECORD + "},open:{formId:'hcsi_basecaldet',pkId:802},events:[]}")
            .record.get("enable"));
    }

    @Test
    void recordNumberOpensItsDetailListInANewTabButALookupKeepsTheDefault() {
        // The number link opens the record's detail list under the list's page id followed by 700,
        // with the record id passed as a Long custom param.
        HostView list = Fixture.run(fromRecordList("{user:1}", RECORD, "['hyperlink','number',700],['@hcsi_basecaldet','loadList']"));
        Map<?, ?> shown = (Map<?, ?>) ((List<?>) list.record.get("formsShown")).get(0);
        assertEquals(list.getPageId() + "700", shown.get("pageId"));
        assertEquals(700L, ((Map<?, ?>) shown.get("customParams")).get("recordId"));
        HostView details = page("hcsi_basecaldet");
        // Detail 803 belongs to record 701, so it is left out.
        assertEquals(List.of(801L, 802L), details.record.get("listRows"));
        assertEquals("F1", ((Map<?, ?>) ((List<?>) details.record.get("listData")).get(0)).get("sinsurfile.number"));
        // The file number link on a detail row opens that detail's edit page.
        details.hyperlink("sinsurfile.number", 801L);
        assertEquals(801L, page("hcsi_basecaldet").getModel().getDataEntity().getPkValue());

        HostView f7 = Fixture.run(fromRecordList("{user:1}", RECORD, "['hyperlink','number',700]").replace("list:true}", "list:true,lookUp:true}"));
        assertEquals("hcsi_basecalrec", ((Map<?, ?>) ((List<?>) f7.record.get("formsShown")).get(0)).get("formId"));
    }

    @Test
    void progressDialogShowsTheRecordsCountsAndFinishesWhenAllAreDone() {
        Fixture.run(fromRecordList("{user:1}", RECORD, SHOW_PROGRESS));
        HostView dialog = page("hcsi_basecalprogress");
        // With 4 files, 1 calculated and 1 failed: wait is 4 − 1 − 1 = 2, and progress is (1 + 1)
        // / 4 = 50%.
        assertEquals(Map.of("totallabel", "4", "wait", "2", "success", "1", "fail", "1", "progressnumlabel", "50"),
            Map.of("totallabel", recorded(dialog, "texts").get("totallabel"), "wait", recorded(dialog, "texts").get("wait"),
                "success", recorded(dialog, "texts").get("success"), "fail", recorded(dialog, "texts").get("fail"),
                "progressnumlabel", recorded(dialog, "texts").get("progressnumlabel")));
        assertEquals(false, recorded(dialog, "visible").get("btnopen"));
        assertEquals(true, recorded(dialog, "progressRunning").get("progressbarap"));

        // Raising caltotal to 2 gives (2 + 1) / 4 = 75% at the next poll. Raising it to 3 gives
        // 100%, which stops the bar, shows the open button and refreshes the record list once.
        Store.find("hcsi_basecalrec", 700).set("caltotal", 2L);
        HostRunner.fire(dialog, JSONArray.parseArray("['progress','progressbarap']"));
        assertEquals(75, recorded(dialog, "progress").get("progressbarap"));
        Store.find("hcsi_basecalrec", 700).set("caltotal", 3L);
        HostRunner.fire(dialog, JSONArray.parseArray("['progress','progressbarap']"));
        assertEquals(100, recorded(dialog, "progress").get("progressbarap"));
        assertEquals(false, recorded(dialog, "progressRunning").get("progressbarap"));
        assertEquals(true, recorded(dialog, "visible").get("btnopen"));
        assertEquals(1, page("hcsi_basecalrec").record.get("refreshed"));

        // The open button closes the dialog and opens the detail list under the list's page id
        // plus _700.
        HostRunner.fire(dialog, JSONArray.parseArray("['click','btnopen']"));
        assertTrue(dialog.isClosed());
        assertEquals(page("hcsi_basecalrec").getPageId() + "_700", page("hcsi_basecaldet").getPageId());
    }

    @Test
    void closingARunningDialogHandsItToABackgroundTaskThatReportsTheSameProgressUntilDone() throws InterruptedException {
        // Closing while progress is below 100% creates a shown background task of type
        // sit_hcsi_basecal, named with a fixed prefix and the record number.
        Fixture.run(fromRecordList("{user:1}", RECORD, SHOW_PROGRESS + ",['@hcsi_basecalprogress','close']"));
        DynamicObject task = Store.rows("host_bgtask").get(0);
        assertEquals("sit_hcsi_basecal", task.getString("type"));
        assertEquals("基数计算BCR700", task.getString("name"));
        assertEquals(true, task.get("shown"));
        // Waits up to 30 × 100 ms for the task's first progress report, which repeats the dialog's
        // 50%.
        for (int i = 0; i < 30 && task.getInt("progress") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(50, task.getInt("progress"));
        // Completing the record lets the task reach 100% and end within awaitTasks(5).
        Store.find("hcsi_basecalrec", 700).set("caltotal", 3L);
        HRBackgroundTaskHelper.awaitTasks(5);
        assertEquals(100, task.getInt("progress"));
        assertEquals(true, task.get("ended"));
    }

    @Test
    void dialogReopenedFromTheTaskCardEndsThatTaskOnClose() throws InterruptedException {
        // The second close ends the task of the dialog reopened from the task card instead of
        // creating another task.
        Fixture.run(fromRecordList("{user:1}", RECORD, SHOW_PROGRESS + ",['@hcsi_basecalprogress','close'],['bgtaskClick','sit_hcsi_basecal'],"
            + "['@hcsi_basecalprogress','close']"));
        DynamicObject task = Store.rows("host_bgtask").get(0);
        // The reopened dialog carries the task's id as sch_taskid.
        assertEquals(task.getString("id"), page("hcsi_basecalprogress").getFormShowParameter().getCustomParam("sch_taskid"));
        assertEquals(1, Store.rows("host_bgtask").size());
        assertEquals("COMPLETED", task.getString("status"));
        Store.find("hcsi_basecalrec", 700).set("caltotal", 3L);
        HRBackgroundTaskHelper.awaitTasks(5);
    }
}
