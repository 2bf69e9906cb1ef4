/*
 * Opens the batch base generation page on top of the record list and drives it with events sent to
 * that page. The tests cover which fields show for the by-file range, lookups that depend on the
 * chosen org and on grants, and clearing of payers and files when the org changes. They also cover
 * the close confirmation and starting a calculation. The record totals, clamped bases, skipped
 * payers and error messages all follow from the rows in BaseCalData.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static kd.sit.hcsi.formplugin.web.calbase.BaseCalData.fromRecordList;
import static kd.sit.hcsi.formplugin.web.calbase.BaseCalData.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The batch generation page: layout, lookups, change tracking and the start of a batch calculation. */
class GenBasePrePagePluginTest {
    static final String SHOW = "['show',{formId:'hcsi_genbasepre'}]";

    private static String on(String... events) {
        StringBuilder s = new StringBuilder(SHOW);
        for (String e : events) {
            s.append(",['@hcsi_genbasepre',").append(e).append(']');
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static Object recorded(HostView view, String kind, String key) {
        return ((Map<String, Object>) view.record.get(kind)).get(key);
    }

    /**
     * Reads the employee base of one grid row of a detail.
     */
    private static BigDecimal base(DynamicObject detail, int row) {
        return detail.getDynamicObjectCollection("entryentity").get(row).getBigDecimal("paybaseofemployee");
    }

    @Test
    void byFileLayoutAndLookupsThatNeedTheOrgFirst() {
        // The first payer lookup runs before any org is chosen, so it only gives a tip; the second
        // runs after org 100 is chosen.
        Fixture.run(fromRecordList("{user:1}", "", on("'propertyChanged','rangetype','byfile'", "'f7','welfarepayers'",
            "'propertyChanged','org',100", "'f7','welfarepayers'", "'f7','sinsurfiles'")));
        HostView pre = page("hcsi_genbasepre");
        // By file, the payers field is hidden and optional, while files and match type are shown
        // and required.
        assertEquals(List.of(false, true, true), List.of(recorded(pre, "mustInput", "welfarepayers"),
            recorded(pre, "mustInput", "sinsurfiles"), recorded(pre, "mustInput", "matchtype")));
        assertEquals(List.of(false, true, true), List.of(recorded(pre, "visible", "welfarepayers"),
            recorded(pre, "visible", "sinsurfiles"), recorded(pre, "visible", "matchtype")));
        assertEquals(List.of("tip: 请先选择社保公积金管理组织。"), pre.record.get("notifications"));
        // Payer 11 of org 100 has no base calculation rule and payer 12 is in org 200, which
        // leaves only payer 10.
        assertEquals(List.of(10L), recorded(pre, "f7Rows", "welfarepayers"));
        // File 504 is not the current version, so only 501 to 503 are offered, and the file lookup
        // gets f7type "1".
        assertEquals(List.of(501L, 502L, 503L), recorded(pre, "f7Rows", "sinsurfiles"));
        assertEquals(Map.of("f7type", "1"), recorded(pre, "f7Params", "sinsurfiles"));
    }

    @Test
    void lookupsOfAnOrdinaryUserFollowHisGrants() {
        // A user granted org 200 on hcsi_sinsurfile sees only org 200 in the org lookup, and after
        // org 100 is picked no file is offered.
        Fixture.run(fromRecordList("{user:1,org:200,entity:'hcsi_sinsurfile'}", "",
            on("'f7','org'", "'propertyChanged','org',100", "'f7','sinsurfiles'")));
        assertEquals(List.of(200L), recorded(page("hcsi_genbasepre"), "f7Rows", "org"));
        assertEquals(List.of(), recorded(page("hcsi_genbasepre"), "f7Rows", "sinsurfiles"));
        // A grant on the generation page alone offers no files either.
        Fixture.run(fromRecordList("{user:1,entity:'hcsi_genbasepre'}", "", on("'propertyChanged','org',100", "'f7','sinsurfiles'")));
        assertEquals(List.of(), recorded(page("hcsi_genbasepre"), "f7Rows", "sinsurfiles"));
    }

    @Test
    void changingTheOrgClearsPayersAndFilesAndChangesAskBeforeClosing() {
        // Payers and files set before the org are cleared when the org changes. Close then asks
        // with continue_close instead of closing.
        Fixture.run(fromRecordList("{user:1}", "", on("'propertyChanged','welfarepayers',[10]", "'propertyChanged','sinsurfiles',[501]",
            "'propertyChanged','org',100", "'close'")));
        HostView pre = page("hcsi_genbasepre");
        assertNull(pre.getModel().getValue("welfarepayers"));
        assertNull(pre.getModel().getValue("sinsurfiles"));
        assertFalse(pre.isClosed());
        assertEquals("continue_close", ((Map<?, ?>) ((List<?>) pre.record.get("confirms")).get(0)).get("callBackId"));
        pre.confirm("continue_close", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(pre.isClosed());
    }

    @Test
    void byCompanyStartsARecordOfThePayersCurrentFilesAndShowsItsProgress() {
        // By company, with payer 10, welfare types 1 and 2 and start date 2025-01-01, so rule 900,
        // valid from 2024, applies.
        Fixture.run(fromRecordList("{user:1}", "", on("'propertyChanged','org',100", "'propertyChanged','rangetype','bycompany'",
            "'propertyChanged','welfarepayers',[10]", "'propertyChanged','sinsurtypes',[1,2]", "'propertyChanged','startdate','2025-01-01'",
            "'operation','donothing_cal'")));
        assertTrue(page("hcsi_genbasepre").isClosed());
        DynamicObject record = Store.rows("hcsi_basecalrec").get(0);
        // Payer 10's current files 501, 502 and 503 give a total of 3. File 503 has no wage and
        // fails, and the other two are calculated.
        assertEquals(List.of(3, 2, 1), List.of(record.getInt("sinsurfiletotal"), record.getInt("caltotal"), record.getInt("fail")));
        HostView progress = page("hcsi_basecalprogress");
        assertEquals(record.getPkValue(), progress.getFormShowParameter().getCustomParam("recordId"));
        // The progress dialog opens over the record list, not over the closed generation page.
        assertEquals(page("hcsi_basecalrec"), progress.getParentView());
        List<DynamicObject> details = Store.rows("hcsi_basecaldet");
        assertEquals(List.of(501L, 502L, 503L), details.stream().map(d -> d.getLong("sinsurfile")).toList());
        // Each base is the wage clamped to the standard's range and stored with two decimals. File
        // 501 keeps 8000 within [3000, 20000]; file 502's 30000 becomes 20000 for type 1 and 25000
        // for type 2.
        assertEquals(List.of(new BigDecimal("8000.00"), new BigDecimal("20000.00"), new BigDecimal("25000.00")),
            List.of(base(details.get(0), 0), base(details.get(1), 0), base(details.get(1), 1)));
        assertEquals("档案没有申报工资。", details.get(2).getString("errmsg"));
    }

    @Test
    void byFileMatchesTheTheoreticalPayerAndSkipsPayersWithoutARule() {
        // Match type '1' uses the theoretical payer. File 501's payer 11 has no rule, so it is
        // skipped with a tip; file 502's payer 10 has rule 900.
        Fixture.run(fromRecordList("{user:1}", "", on("'propertyChanged','org',100", "'propertyChanged','rangetype','byfile'",
            "'propertyChanged','matchtype','1'", "'propertyChanged','sinsurfiles',[501,502]", "'propertyChanged','sinsurtypes',[1]",
            "'propertyChanged','startdate','2025-01-01'", "'operation','donothing_cal'")));
        assertEquals(List.of("tip: 缴纳单位[11]在基数生效日期没有基数计算规则，其档案不生成基数。"), page("hcsi_genbasepre").record.get("notifications"));
        assertEquals(List.of(502L), Store.rows("hcsi_basecaldet").stream().map(d -> d.getLong("sinsurfile")).toList());
    }

    @Test
    void noRuleOnTheDateOrNoRightStartsNothing() {
        // Match type '0' uses the actual payer 10, whose rule starts on 2024-01-01, after the
        // start date 2023-06-01. So nothing starts and an error is shown.
        Fixture.run(fromRecordList("{user:1}", "", on("'propertyChanged','org',100", "'propertyChanged','rangetype','byfile'",
            "'propertyChanged','matchtype','0'", "'propertyChanged','sinsurfiles',[501]", "'propertyChanged','sinsurtypes',[1]",
            "'propertyChanged','startdate','2023-06-01'", "'operation','donothing_cal'")));
        assertTrue(Store.rows("hcsi_basecalrec").isEmpty());
        assertEquals(List.of("error: 在基数生效日期时点，根据“按实际参保单位匹配”无法找到基数计算规则。"), page("hcsi_genbasepre").record.get("notifications"));
        // With a grant on hcsi_sinsurfile only, the same by-company run creates no record and the
        // page stays open.
        Fixture.run(fromRecordList("{user:1,entity:'hcsi_sinsurfile'}", "", on("'propertyChanged','org',100",
            "'propertyChanged','rangetype','bycompany'", "'propertyChanged','welfarepayers',[10]", "'propertyChanged','sinsurtypes',[1]",
            "'propertyChanged','startdate','2025-01-01'", "'operation','donothing_cal'")));
        assertTrue(Store.rows("hcsi_basecalrec").isEmpty());
        assertFalse(page("hcsi_genbasepre").isClosed());
    }
}
