/*
 * Drives the payment-base card form 'hcsi_filesibase' through the Fixture host and checks what the
 * plugin asked the host to do. Each test builds a scenario from SIBaseData, opens the card for a
 * social-insurance file id and replays an events list: operations, property changes, row
 * selections, item clicks, confirm answers, and actions on child pages prefixed with '@'. It then
 * inspects the HostView model, the view's record map of UI effects ('enable', 'visible',
 * 'confirms', 'notifications', 'formsShown', 'status', 'hints') and the Store. Expected ids and
 * amounts are traced from the rows in SIBaseData.STORE.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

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
import kd.bos.orm.query.QFilter;

class FileSIBasePluginTest {
    /**
     * Passes fileId as the card's sinsurfile custom parameter. The events text is spliced in
     * unchanged, so it must be a complete events array such as "[]".
     */
    private static HostView card(long fileId, String events) {
        return Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_filesibase',customParams:{sinsurfile:" + fileId + "}},events:" + events));
    }

    private static DynamicObject row(HostView card, int index) {
        // Returns the grid row at index from the card model's 'entryentity'; an index past the
        // grid's size throws, as List.get does.
        return card.getModel().getEntryEntity("entryentity").get(index);
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorded(HostView view, String kind) {
        // Unchecked cast: a missing kind gives null, and a wrong expected type fails with
        // ClassCastException where the caller assigns the result.
        return (T) view.record.get(kind);
    }

    @Test
    void loadsTheFileBasesWithTheirLimitsAndHint() {
        // File 301 has two current bases in the store, 701 (type 11) and 702 (type 12), so the
        // grid has two rows. Row 0's bottom employee limit of 3000 matches type 11's attr 1030
        // entry in standard 501. Row 1's company values are 4500 (stored record 702) and 15000
        // (type 12's attr 1060 entry).
        HostView card = card(301, "[]");
        assertEquals(2, card.getModel().getEntryEntity("entryentity").size());
        assertEquals(3000L, row(card, 0).get("bottombaseofemployee"));
        assertNull(row(card, 1).get("paybaseofemployee"), "the type has no employee base");
        assertEquals(4500L, row(card, 1).get("paybaseofcompany"));
        assertEquals(15000L, row(card, 1).get("topbaseofcompany"));
        // The hint key joins the control name and the id of hrcs_prompt row 801.
        assertEquals(Map.of("hintap.801", "按参保标准上下限校验"), card.record.get("hints"));
        // Loading must leave the model clean; the cancel test relies on a change being what makes
        // cancel ask first.
        assertFalse(card.getModel().getDataChanged());
    }

    @Test
    void fileWithoutBasesShowsAnEmptyCard() {
        // File 999 has no file row and no bases, yet modify still switches the card to EDIT.
        HostView card = card(999, "[['operation','donothing_modify']]");
        assertTrue(card.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals("EDIT", card.record.get("status"));
    }

    @Test
    void toolbarHiddenOnlyWhileTheFileIsSubmittedOrDiscarded() {
        // Only parentdatastatus 'B' is exercised here. Without that parameter nothing is recorded
        // under 'visible' at all, so the check is for null rather than false.
        HostView submitted = Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_filesibase',customParams:{sinsurfile:301,parentdatastatus:'B'}},events:[]"));
        assertEquals(Map.of("advtoolbar", false), submitted.record.get("visible"));
        assertNull(card(301, "[]").record.get("visible"));
    }

    @Test
    void modifyEnablesEachBaseByTheWelfareTypeSettings() {
        // Enable keys are "field#rowIndex". Row 1 holds type 12, whose attrentry lists only 1020;
        // the test expects its employee base disabled and its company base enabled.
        HostView card = card(301, "[['operation','donothing_modify']]");
        assertEquals("EDIT", card.record.get("status"));
        Map<String, Object> enable = recorded(card, "enable");
        assertEquals(true, enable.get("paybaseofemployee#0"));
        assertEquals(false, enable.get("paybaseofemployee#1"));
        assertEquals(true, enable.get("paybaseofcompany#1"));
        Map<String, Object> visible = recorded(card, "visible");
        assertEquals(false, visible.get("advbar_modify"));
        assertEquals(true, visible.get("advbar_save"));
    }

    @Test
    void uninsuredRowLosesAndDisablesItsBases() {
        // Clears insured on row 0 while that row is selected. Both bases become null, and the
        // company base of row 0 is disabled.
        HostView card = card(301, "[['operation','donothing_modify'],['selectRows','entryentity',[0]],['propertyChanged','insured',false,0]]");
        assertNull(row(card, 0).get("paybaseofemployee"));
        assertNull(row(card, 0).get("paybaseofcompany"));
        Map<String, Object> enable = recorded(card, "enable");
        assertEquals(false, enable.get("paybaseofcompany#0"));
    }

    @Test
    void baseOutsideTheLimitsAsksBeforeSaving() {
        // Row 1 is type 12, and standard 501 gives it 2000 (attr 1050) and 15000 (attr 1060), so
        // 30000 is out of range. The save stops at a confirm whose callBackId is the operation
        // key. An empty Store.changed() shows nothing was written before the user answered.
        HostView card = card(301, "[['operation','donothing_modify'],['propertyChanged','paybaseofcompany',30000,1],['operation','donothing_save']]");
        List<Map<String, Object>> confirms = recorded(card, "confirms");
        assertEquals("donothing_save", confirms.get(0).get("callBackId"));
        assertEquals("工伤保险：单位缴费基数30000不在参保标准上下限[2000, 15000]内。\n", confirms.get(0).get("detail"));
        assertTrue(Store.changed().isEmpty());
    }

    @Test
    void confirmedSaveMakesTheGridTheFileCurrentBases() {
        // Answering Yes to the donothing_save confirm resumes the interrupted save.
        HostView card = card(301, "[['operation','donothing_modify'],['propertyChanged','paybaseofcompany',30000,1],"
            + "['operation','donothing_save'],['confirm','donothing_save','Yes']]");
        // Reads the current-version bases of file 301. Record 701 is now flagged non-current, so
        // the save keeps the old record as history and the current rows are other records.
        List<DynamicObject> current = Store.select("hcsi_sibase", new QFilter("sinsurfile", "=", 301L), new QFilter("iscurrentversion", "=", true));
        assertEquals(2, current.size());
        // Compares through the stored string so the stored numeric type does not matter;
        // BigDecimal.equals is scale-sensitive, so "30000" must come back with no fraction digits.
        assertEquals(new BigDecimal("30000"), new BigDecimal(current.get(1).getString("paybaseofcompany")));
        // Employee 601 and payer 401 are copied from file 301 onto the saved bases.
        assertEquals(601L, current.get(1).getLong("employee.id"));
        assertEquals(401L, current.get(1).getLong("welfarepayer.id"));
        assertFalse(Store.find("hcsi_sibase", 701L).getBoolean("iscurrentversion"), "the former bases stay as history");
        assertEquals("VIEW", card.record.get("status"));
        assertEquals(30000, row(card, 1).getBigDecimal("paybaseofcompany").intValue(), "the card shows the saved bases again");
    }

    @Test
    void everyRowWithAnUnauditedTypeIsReportedUnderItsRowNumber() {
        // The picker adds type 14 as a third row. The test then sets rows 0 and 1 to types 13 and
        // 15, which have status 'A', and calls save directly. One message is expected per
        // offending row, numbered from 1 and passed in the 'messages' custom parameter of the last
        // form shown. Row 2, type 14 with status 'C', is not reported.
        String events = "[['operation','donothing_modify'],['itemClick','advbar_addwelfaretype'],['@sitbs_welfaretype','select',[14]],['@sitbs_welfaretype','returnSelection']]";
        HostView card = card(301, events);
        row(card, 0).set("welfaretype", Store.find("sitbs_welfaretype", 13L));
        row(card, 1).set("welfaretype", Store.find("sitbs_welfaretype", 15L));
        card.invokeOperation("donothing_save");
        List<Map<String, Object>> shown = recorded(card, "formsShown");
        Map<String, Object> params = (Map<String, Object>) shown.get(shown.size() - 1).get("customParams");
        assertEquals(List.of("缴纳基数第1行保存失败：险种不存在或未审核。", "缴纳基数第2行保存失败：险种不存在或未审核。"), params.get("messages"));
        assertFalse(Store.changed().contains("hcsi_sibase"));
    }

    @Test
    void discardedFileTakesNoBases() {
        // File 302 has status 'E', so the save is refused with a tip and the card stays in EDIT.
        HostView card = card(302, "[['operation','donothing_modify'],['operation','donothing_save']]");
        assertEquals(List.of("tip: 社保档案不是暂存或已审核状态，不能保存缴费基数。"), card.record.get("notifications"));
        assertEquals("EDIT", card.record.get("status"));
    }

    @Test
    void pickedWelfareTypesBecomeInsuredRows() {
        // The picker lists only 14: types 11 and 12 are already in the grid, and 13 and 15 have
        // status 'A'. The returned type is appended as row 2 with insured set to true.
        HostView card = card(301, "[['operation','donothing_modify'],['itemClick','advbar_addwelfaretype'],['@sitbs_welfaretype','loadList'],"
            + "['@sitbs_welfaretype','select',[14]],['@sitbs_welfaretype','returnSelection']]");
        // Finds the picker by scanning every open page for the entity id; get() throws if no
        // picker page was opened.
        HostView picker = HostView.PAGES.values().stream().filter(v -> "sitbs_welfaretype".equals(v.getEntityId())).findFirst().get();
        assertEquals(List.of(14L), picker.record.get("listRows"), "the picker lists audited, enabled types not yet in the grid");
        assertEquals(3, card.getModel().getEntryEntity("entryentity").size());
        assertEquals(14L, row(card, 2).getLong("welfaretype.id"));
        assertTrue(row(card, 2).getBoolean("insured"));
    }

    @Test
    void deleteNeedsASelectedRow() {
        // Without a selection, delete only shows a tip. After row 0 (type 11) is selected and
        // deleted, the type 12 row is left at index 0.
        HostView card = card(301, "[['operation','donothing_modify'],['itemClick','advbar_delete']]");
        assertEquals(List.of("tip: 请选择要执行的数据。"), card.record.get("notifications"));
        card.selectRows("entryentity", new int[] {0});
        card.itemClick("advbar_delete");
        assertEquals(1, card.getModel().getEntryEntity("entryentity").size());
        assertEquals(12L, row(card, 0).getLong("welfaretype.id"));
    }

    @Test
    void cancelAsksBeforeDroppingChanges() {
        // Row 0's employee base is changed from 5000 to 6000 before cancel, so cancel asks with
        // callBackId continue_close and stays in EDIT. Yes returns to VIEW with the stored 5000
        // again.
        HostView card = card(301, "[['operation','donothing_modify'],['propertyChanged','paybaseofemployee',6000,0],['itemClick','advbar_cancel']]");
        List<Map<String, Object>> confirms = recorded(card, "confirms");
        assertEquals("continue_close", confirms.get(0).get("callBackId"));
        assertEquals("EDIT", card.record.get("status"));
        card.confirm("continue_close", kd.bos.form.MessageBoxResult.Yes);
        assertEquals("VIEW", card.record.get("status"));
        assertEquals(5000L, row(card, 0).get("paybaseofemployee"));
    }

    @Test
    void historyListShowsTheFileBases() {
        // Splices a host_grant row for user 1 in front of the store tables; the list tests show
        // that list rows are filtered by these grants.
        HostView card = Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_filesibase',customParams:{sinsurfile:301}},"
            + "events:[['itemClick','advbar_viewhis'],['@hcsi_sibase','loadList']]").replace("store:{", "store:{host_grant:[{user:1}],"));
        HostView list = Fixture.open("hcsi_sibase");
        // The history list's page id is the card's page id with "sIBaseListForm" appended.
        assertEquals(card.getPageId() + "sIBaseListForm", list.getPageId());
        // Only file 301's bases are listed; 703 and 704 belong to files 302 and 303.
        assertEquals(List.of(701L, 702L), list.record.get("listRows"));
    }

    @Test
    void calculatedBasesFillTheGrid() {
        // A parent page shows the card. The card enters modify and runs donothing_create_base,
        // which opens 'hcsi_genbasesingle'; that dialog gets a start date and types 11 and 14,
        // then runs its calculation. The success notification lands on the parent, not on the
        // card.
        HostView parent = Fixture.run(SIBaseData.scenario("open:{formId:'sit_page'},events:[['show',{formId:'hcsi_filesibase',customParams:{sinsurfile:301}}],"
            + "['@hcsi_filesibase','operation','donothing_modify'],['@hcsi_filesibase','operation','donothing_create_base'],"
            + "['@hcsi_genbasesingle','propertyChanged','startdate','2026-07-01'],['@hcsi_genbasesingle','propertyChanged','sinsurtypes',[11,14]],"
            + "['@hcsi_genbasesingle','operation','donothing_cal']]").replace("store:{", "store:{host_grant:[{user:1}],"));
        HostView card = Fixture.open("hcsi_filesibase");
        assertEquals(List.of("success: 计算成功。"), parent.record.get("notifications"));
        // The expected 8000 equals file 301's salary, which lies within both type 11's limits
        // (3000 to 20000) and type 14's (4000 to 25000) in standard 501.
        assertEquals(8000, row(card, 0).getBigDecimal("paybaseofcompany").intValue());
        // Type 14 was not yet in the grid, so it is appended as row 2 and takes the dialog's start
        // date.
        assertEquals(14L, row(card, 2).getLong("welfaretype.id"));
        assertEquals(8000, row(card, 2).getBigDecimal("paybaseofemployee").intValue());
        assertEquals(Store.parseDate("2026-07-01"), row(card, 2).getDate("startdate"));
    }
}
