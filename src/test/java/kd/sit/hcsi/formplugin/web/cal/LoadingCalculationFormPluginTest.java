/*
 * Tests the calculation progress page driven by progress counts that each test writes into the
 * application cache. The page reads them when it opens and again on each progress-bar tick. The
 * tests check the derived waiting count, percentage and elapsed time, and how the floating
 * background card and the page hand over to each other when the page closes or the card is
 * clicked. A final test runs a full launch through the fixture and follows it to the warnings
 * dialog and the exported failure list.
 */
package kd.sit.hcsi.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Fixture;
import host.HostRunner;
import host.HostView;
import host.Store;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

class LoadingCalculationFormPluginTest {
    /**
     * Stores a progress record under the cache key built from the record id, so the page opened
     * with that recordId reads it. The task count is fixed at 2 and the run spans 0 to 65000 ms,
     * which is 65 seconds and shows as 1 minute 5 seconds. The returned object stays in the cache,
     * so a test can change its counts and fire a tick to have the page reread them.
     */
    private static CalTaskProgressInfoDTO progress(String recordId, int status, int total, int success, int fail) {
        CalTaskProgressInfoDTO dto = new CalTaskProgressInfoDTO();
        dto.setStatus(status);
        dto.setTotal(total);
        dto.setSuccess(success);
        dto.setFail(fail);
        dto.setTaskNum(2);
        dto.setStartTime(new Date(0L));
        dto.setEndTime(new Date(65000L));
        SITAppCache.get(recordId).put("CalTaskProgress_" + recordId, dto);
        return dto;
    }

    /**
     * Builds the fixture script by joining strings: more must start with a comma to add extra
     * custom params after recordId, and events is spliced inside the events array as it is.
     */
    private static HostView open(String recordId, String more, String events) {
        return Fixture.run("{user:1,open:{formId:'hcsi_loadingcalculation',customParams:{recordId:'" + recordId + "'" + more + "}},events:[" + events + "]}");
    }

    /** The floating card of a run, as the calculation creates it. */
    private static String card(String recordId) {
        // Creates a card with recordId in its params, the key by which the card and the progress
        // page find the same run.
        return HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_socialcal", "card", true, null, null,
            new HashMap<>(Map.of("recordId", recordId)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> texts(HostView view) {
        return (Map<String, Object>) view.record.get("texts");
    }

    @Test
    void progressFollowsTheCountsUntilTheRunEnds() {
        // Status 1 is a run still going: with total 14, success 8 and fail 1, waiting is 14 - 8 -
        // 1 = 5 and progress is (8 + 1) / 14 ≈ 64 percent.
        CalTaskProgressInfoDTO dto = progress("live", 1, 14, 8, 1);
        HostView view = open("live", "", "");
        // While running, the finish panel, the cancel and failure buttons and both no-repay fields
        // stay hidden.
        assertEquals(Map.of("panelfinish", false, "btncancel", false, "btn_viewlaunchfail", false, "btn_viewcalfail", false,
            "noneedrepay", false, "noneedrepaycount", false), view.record.get("visible"));
        // The payer label shows the task count 2, and the elapsed label is the 65 seconds between
        // start and end.
        assertEquals(Map.of("welfarepayerlabel", "2", "wait", "5", "success", "8", "fail", "1", "timelabel", "已耗时1分5秒",
            "progressnumlabel", "64"), texts(view));
        assertEquals(true, ((Map<?, ?>) view.record.get("progressRunning")).get("progressbarap"));
        // The test changes the same cached object in place: 13 + 1 out of 14 gives 100, and status
        // 2 ends the run.
        dto.setSuccess(13);
        dto.setStatus(2);
        HostRunner.fire(view, JSON.parseArray("['progress','progressbarap']"));
        assertEquals("100", texts(view).get("progressnumlabel"));
        // Once the run ends, the tick stops the bar, shows the failure button and writes the
        // isFinish flag into the run's cache.
        assertEquals(false, ((Map<?, ?>) view.record.get("progressRunning")).get("progressbarap"));
        assertEquals(true, ((Map<?, ?>) view.record.get("visible")).get("btn_viewcalfail"));
        assertEquals("true", SITAppCache.get("live").get("isFinish", String.class));
    }

    @Test
    void repayModeCountsThePersonsThatNeedNoRepay() {
        CalTaskProgressInfoDTO dto = progress("repay", 1, 10, 2, 1);
        // In repay mode the no-repay persons count as done: waiting is 10 - 2 - 1 - 3 = 4 and
        // progress is (2 + 1 + 3) / 10 = 60.
        dto.setNoNeedRepayCount(3);
        HostView view = open("repay", ",calType:'repay'", "");
        // The repay page hides this panel and shows the no-repay count instead.
        assertEquals(false, ((Map<?, ?>) view.record.get("visible")).get("flexpanelap2"));
        assertEquals("4", texts(view).get("wait"));
        assertEquals("3", texts(view).get("noneedrepaycount"));
        assertEquals("60", texts(view).get("progressnumlabel"));
    }

    /** Opens the progress page of the run, gives the run its card and closes the page; returns the card's task id. */
    private static String closeWithCard(String more) {
        // Each call opens a new page and creates a new card for the same run, so the three calls
        // in the test below each check a fresh card.
        HostView page = open("bg", more, "");
        String taskId = card("bg");
        // The page finds its card through this cache key when it closes.
        SITAppCache.get("bg").put("floatingTaskId", taskId);
        page.close();
        return taskId;
    }

    @Test
    void closingARunningPageMovesItToTheCardAndAFinishedOneEndsTheCard() {
        progress("bg", 1, 4, 1, 0);
        // Closing the page while the run is going shows the card, but a page opened with
        // isBackground leaves the card unshown.
        assertEquals(true, Store.find("host_bgtask", closeWithCard("")).get("shown"));
        assertNull(Store.find("host_bgtask", closeWithCard(",isBackground:true")).get("shown"));
        // The same run now ends (status 2, 4 of 4 successful), so closing the page completes the
        // card and removes the card id from the run's cache.
        progress("bg", 2, 4, 4, 0);
        assertEquals("COMPLETED", Store.find("host_bgtask", closeWithCard("")).getString("status"));
        assertNull(SITAppCache.get("bg").get("floatingTaskId", String.class));
    }

    @Test
    void theCardReopensTheProgressPageOnlyWhenNoneIsOpen() {
        progress("card", 1, 4, 1, 0);
        // The card clicks are fired on another page, so the card is the only way the progress page
        // opens here.
        HostView main = Fixture.run("{user:1,open:{formId:'hcsi_moveitem'},events:[]}");
        String taskId = card("card");
        HostRunner.fire(main, JSON.parseArray("['bgtaskClick','sit_hcsi_socialcal']"));
        // The second click finds the progress page still open and opens no second one.
        HostRunner.fire(main, JSON.parseArray("['bgtaskClick','sit_hcsi_socialcal']"));
        assertEquals(1, ((List<?>) main.record.get("formsShown")).size());
        assertEquals("false", Fixture.open("hcsi_loadingcalculation").getFormShowParameter().getCustomParam("isTaskEnd"));
        Fixture.open("hcsi_loadingcalculation").close();
        // After the card is marked ended, the reopened page gets isTaskEnd true and shows the
        // finished state, with 100 percent and the confirm button hidden.
        Store.find("host_bgtask", taskId).set("ended", true);
        HostRunner.fire(main, JSON.parseArray("['bgtaskClick','sit_hcsi_socialcal']"));
        HostView ended = Fixture.open("hcsi_loadingcalculation");
        assertEquals("true", ended.getFormShowParameter().getCustomParam("isTaskEnd"));
        assertEquals("100", texts(ended).get("progressnumlabel"));
        assertEquals(false, ((Map<?, ?>) ended.record.get("visible")).get("btnok"));
    }

    @Test
    void afterALaunchTheWarningsAndTheFailuresCanBeViewedAndExported() throws Exception {
        // The launch script is widened to four payers by adding payer P3 under org 300. The extra
        // events continue the events array that LAUNCH leaves open, and the trailing brackets
        // close the array and the script.
        Fixture.run(LaunchCalculateFormPluginTest.LAUNCH.replace("[21,22]", "[21,22,23,24]")
            .replace("sitbs_welfarepayer:[", "sitbs_welfarepayer:[{id:23,number:'P3',name:'深圳公司',org:300},")
            + ",['bgtaskClick','sit_hcsi_socialcal'],['@hcsi_loadingcalculation','progress','progressbarap'],"
            + "['@hcsi_loadingcalculation','click','btn_viewlaunchfail'],"
            + "['@hcsi_loadingcalculation','click','btn_viewcalfail'],['@hcsi_sinsurgendetaillist','loadList'],"
            + "['@hcsi_sinsurgendetaillist','operation','exportlist']]}");
        HostView page = Fixture.open("hcsi_loadingcalculation");
        // The first form the progress page shows is the warnings dialog, and its params hold the
        // title and the messages.
        Map<?, ?> warnings = (Map<?, ?>) ((Map<?, ?>) ((List<?>) page.record.get("formsShown")).get(0)).get("customParams");
        // The title reads 4 bills in total, 2 succeeded and 2 failed, one warning for each failed
        // payer.
        assertEquals("共4条单据，成功2条，失败2条", warnings.get("title"));
        assertEquals(List.of("深圳公司：没有可计算的社保档案。", "实际参保单位不存在或已删除。"), warnings.get("messages"));
        assertTrue((Boolean) ((Map<?, ?>) page.record.get("visible")).get("btn_viewlaunchfail"));
        HostView failures = Fixture.open("hcsi_sinsurgendetaillist");
        assertEquals(1, ((List<?>) failures.record.get("listRows")).size());
        String file = (String) ((List<?>) failures.record.get("downloads")).get(0);
        // The download is a file URI that the test reads back as an xlsx workbook.
        try (InputStream in = Files.newInputStream(Path.of(URI.create(file))); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 is the header, so row 1 is the only failure: the file number in column 0 and
            // its message in column 2.
            assertEquals("F002", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("社保档案F002缺少福利类型医疗的缴费基数。", sheet.getRow(1).getCell(2).getStringCellValue());
            // No row 2 means the export holds exactly the one failure row shown in the list.
            assertFalse(sheet.getRow(2) != null);
        }
    }
}
