/*
 * Exercises the single-record edit form 'hcsi_sibase' through the Fixture. form() opens either a
 * stored record (",pkId:N") or a new one and replays events. Each test then checks the 'mustInput'
 * and 'visible' marks, the data entity, the page cache or the Store. The cases cover base fields
 * driven by the welfare type and the insured flag, the permission-filtered file picker, the payer
 * and employee copied from a file, confirmation before an out-of-range save, and closing.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class SIBaseEditPluginTest {
    /**
     * A non-empty open is appended right after the formId member, so it must start with a comma.
     */
    private static HostView form(String open, String events) {
        return Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_sibase'" + open + "},events:" + events));
    }

    @Test
    void storedRecordShowsTheBasesItsWelfareTypeUses() {
        // Record 702 is type 12, whose attrentry lists only 1020. The employee base is expected
        // hidden and optional, and the company base shown and required. The stored employee base
        // of 4000 reads back as zero, yet the model stays clean.
        HostView form = form(",pkId:702", "[]");
        assertEquals(Map.of("paybaseofemployee", false, "paybaseofcompany", true), form.record.get("mustInput"));
        assertEquals(Map.of("paybaseofemployee", false, "paybaseofcompany", true), form.record.get("visible"));
        assertEquals(0, form.getModel().getDataEntity().getBigDecimal("paybaseofemployee").signum());
        assertEquals(false, form.getModel().getDataChanged());
    }

    @Test
    void newRecordHidesBothBases() {
        // A new record has no welfare type yet, so both bases are hidden.
        HostView form = form("", "[]");
        assertEquals(Map.of("paybaseofemployee", false, "paybaseofcompany", false), form.record.get("visible"));
    }

    @Test
    void filePickerListsOnlyTheGrantedData() {
        HostView refused = form("", "[['f7','sinsurfile']]");
        // STORE has no grant rows, so the file picker is empty. A grant for org 2 on
        // 'hcsi_sinsurfile' yields only file 303, the one file in org 2.
        assertEquals(Map.of("sinsurfile", List.of()), refused.record.get("f7Rows"));
        HostView granted = Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_sibase'},events:[['f7','sinsurfile']]")
            .replace("store:{", "store:{host_grant:[{user:1,org:2,entity:'hcsi_sinsurfile'}],"));
        assertEquals(Map.of("sinsurfile", List.of(303L)), granted.record.get("f7Rows"));
    }

    @Test
    void welfareTypeChosenForAnInsuredRecordAppliesItsSettings() {
        // Setting insured and then type 12 gives the same required marks as stored record 702.
        HostView form = form("", "[['propertyChanged','insured',true],['propertyChanged','welfaretype',12]]");
        assertEquals(Map.of("paybaseofemployee", false, "paybaseofcompany", true), form.record.get("mustInput"));
    }

    @Test
    void uninsuredRecordZeroesAndHidesBothBases() {
        // Record 701 loses its insured flag, and both bases become zero and hidden.
        HostView form = form(",pkId:701", "[['propertyChanged','insured',false]]");
        DynamicObject data = form.getModel().getDataEntity();
        assertEquals(0, data.getBigDecimal("paybaseofemployee").signum() + data.getBigDecimal("paybaseofcompany").signum());
        assertEquals(Map.of("paybaseofemployee", false, "paybaseofcompany", false), form.record.get("visible"));
    }

    @Test
    void chosenFileBringsItsPayerAndEmployee() {
        // Choosing file 301 copies its payer 401 and employee 601 onto the record.
        HostView form = form("", "[['propertyChanged','sinsurfile',301]]");
        assertEquals(401L, form.getModel().getDataEntity().getLong("welfarepayer.id"));
        assertEquals(601L, form.getModel().getDataEntity().getLong("employee.id"));
    }

    @Test
    void baseOutsideTheLimitsIsSavedOnlyAfterConfirming() {
        // Record 701 is type 11, whose limits in standard 501 end at 20000, so 50000 triggers a
        // confirm keyed by the 'save' operation. The store keeps 5000 until Yes; the saved record
        // then gets end date 2999-12-31, and the page cache holds enableOpConfirm as the string
        // "false".
        HostView form = form(",pkId:701", "[['propertyChanged','paybaseofemployee',50000],['operation','save']]");
        List<Map<String, Object>> confirms = (List<Map<String, Object>>) form.record.get("confirms");
        assertEquals("save", confirms.get(0).get("callBackId"));
        assertEquals(5000L, Store.find("hcsi_sibase", 701L).get("paybaseofemployee"));
        form.confirm("save", kd.bos.form.MessageBoxResult.Yes);
        assertEquals(50000, Store.find("hcsi_sibase", 701L).getBigDecimal("paybaseofemployee").intValue());
        assertEquals(Store.parseDate("2999-12-31"), Store.find("hcsi_sibase", 701L).getDate("enddate"));
        assertEquals("false", form.getPageCache().get("enableOpConfirm"));
    }

    @Test
    void closingDropsTheChangeMarksOfPayerAndEmployee() {
        // Both payer and start date are changed before closing, but only startdate remains among
        // the business-changed properties, so the payer's change mark is dropped.
        HostView form = form("", "[['propertyChanged','welfarepayer',401],['propertyChanged','startdate','2026-01-01']]");
        form.close();
        assertEquals(List.of("startdate"), List.copyOf(form.getModel().getDataEntity().getDataEntityState().getBizChangedProperties()));
        assertTrue(form.isClosed());
    }
}
