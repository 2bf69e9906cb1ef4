/*
 * Covers the repay record list, the repay detail form and the two detail lists, all run against
 * one seeded STORE. run opens the given form spec and replays the events on it. Tests then read
 * list rows, forms shown, F7 rows and params, filter defaults and column filters from the view
 * record, together with the model data.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import kd.bos.dataentity.entity.DynamicObject;

class RepayListsAndDetailTest {
    /**
     * The user is granted org 100 for details and files. Group 31 belongs to app hcsi. Record 700
     * owns gen-details 1 (failtype 0) and 2 (failtype 1), while detail 3 belongs to record 701.
     * File 801 is the only current file in org 100 with status C.
     */
    private static final String STORE = "store:{host_grant:[{user:1,entity:'hcsi_sinsurrepaydet',org:100},{user:1,entity:'hcsi_sinsurfile',org:100}],"
        + "hsbs_empgroup:[{id:31,app:'hcsi'},{id:32,app:'hpdi'}],"
        + "hcsi_sinsurrepayrecord:[{id:700,failcount:1,noneedrepaycount:1}],"
        + "hcsi_repaygendetail:[{id:1,repayrecord:700,failtype:'0'},{id:2,repayrecord:700,failtype:'1'},{id:3,repayrecord:701,failtype:'0'}],"
        + "hcsi_sinsurfile:[{id:801,employee:41,welfarepayer:61,org:100,status:'C',iscurrentversion:'1'},"
        + "{id:802,employee:42,welfarepayer:62,org:200,status:'C',iscurrentversion:'1'},{id:803,org:100,status:'A',iscurrentversion:'1'}],"
        + "hcsi_sinsurrepaydet:[{id:901,sinsurfile:801,employee:41,welfarepayer:61,org:100,datasource:'import'}]}";

    private static HostView run(String open, String events) {
        return Fixture.run("{user:1," + STORE + ",open:" + open + ",events:" + events + "}");
    }

    @Test
    void countLinksOfARepayRecordOpenItsFailedOrNoNeedDetails() {
        // The failcount link lists only failtype "0" rows of record 700, and the noneedrepaycount
        // link lists only failtype "1" rows. Each opens a page whose id is the list page id plus
        // "bill700_" and the failtype.
        HostView list = run("{formId:'hcsi_sinsurrepayrecord',list:true}", "[['hyperlink','failcount',700],['@hcsi_repaygendetail','loadList'],"
            + "['hyperlink','noneedrepaycount',700],['@hcsi_repaygendetail','loadList'],['hyperlink','totalcount',700]]");
        assertEquals(List.of(1L), HostView.PAGES.get(list.getPageId() + "bill700_0").record.get("listRows"));
        assertEquals(List.of(2L), HostView.PAGES.get(list.getPageId() + "bill700_1").record.get("listRows"));
        // The totalcount link opens the record as a form, not as a list.
        assertFalse(Fixture.open("hcsi_sinsurrepayrecord").isList());
    }

    @Test
    void countLinkOfALookupListKeepsTheDefaultOpen() {
        // In lookup mode the count link does not open the gen-detail list. The record form is
        // shown instead.
        HostView list = run("{formId:'hcsi_sinsurrepayrecord',list:true,lookUp:true}", "[['hyperlink','failcount',700]]");
        assertEquals("hcsi_sinsurrepayrecord", ((Map<?, ?>) ((List<?>) list.record.get("formsShown")).get(0)).get("formId"));
    }

    @Test
    void newDetailIsFormCreatedAndChoosingAFileCopiesItsData() {
        HostView view = run("{formId:'hcsi_sinsurrepaydet'}", "[['f7','sinsurfile'],['propertyChanged','sinsurfile',801]]");
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("formcreate", data.getString("datasource"));
        // The F7 offers only 801: 802 is outside the granted org, and 803 has status A.
        assertEquals(List.of(801L), ((Map<?, ?>) view.record.get("f7Rows")).get("sinsurfile"));
        assertEquals(Map.of("f7type", "1"), ((Map<?, ?>) view.record.get("f7Params")).get("sinsurfile"));
        assertEquals(List.of(100L, 41L, 61L), List.of(data.getLong("org.id"), data.getLong("employee.id"), data.getLong("welfarepayer.id")));
        // Clearing the file also clears the org, employee and payer copied from it.
        view.getModel().setValue("sinsurfile", null);
        assertNull(data.get("org"));
        assertNull(data.get("employee"));
        assertNull(data.get("welfarepayer"));
    }

    @Test
    void copiedDetailOpensUnchanged() {
        // With iscopy set, the copied detail opens with no changes. Without it the copy counts as
        // changed but still carries file 801.
        assertFalse(run("{formId:'hcsi_sinsurrepaydet',customParams:{copyFrom:901,iscopy:true}}", "[]").getModel().getDataChanged());
        HostView plain = run("{formId:'hcsi_sinsurrepaydet',customParams:{copyFrom:901}}", "[]");
        assertTrue(plain.getModel().getDataChanged());
        assertEquals(801L, plain.getModel().getDataEntity().getLong("sinsurfile.id"));
    }

    @Test
    void detailListFiltersAndButtons() {
        // On the view list, the org filter default is replaced by an array holding one empty
        // string, while the name default is kept. The employee-group column filter is limited to
        // group 31. Each of the two operations shows one form.
        HostView view = run("{formId:'hcsi_repaydetviewlist',list:true,customParams:{viewrefrepaydet:'viewrefrepaydet'}}",
            "[['filterContainerInit',{'sinsurfile.org.name':'100','sinsurfile.name':'x'}],['columnFilter','sinsurfile.empgroup.name'],"
            + "['operation','donothing_viewrepaycalreport'],['operation','donothing_batchrepaycal']]");
        Map<?, ?> defaults = (Map<?, ?>) view.record.get("filterDefaults");
        assertEquals(List.of(""), List.of((Object[]) defaults.get("sinsurfile.org.name")));
        assertEquals("x", defaults.get("sinsurfile.name"));
        assertEquals(List.of("id in [31]"), view.record.get("columnFilters"));
        assertEquals("hcsi_sinsurrepayrecord", Fixture.open("hcsi_sinsurrepayrecord").getEntityId());
        assertEquals(2, ((List<?>) view.record.get("formsShown")).size());
        assertTrue(Fixture.open("hcsi_batchrepaycal") != null);
        // On the plain detail list the org default is kept as given, and the payer column filter
        // is limited to the granted org 100.
        view = run("{formId:'hcsi_sinsurrepaydet',list:true}",
            "[['filterContainerInit',{'sinsurfile.org.name':'100'}],['columnFilter','sinsurfile.welfarepayer.id']]");
        assertEquals("100", ((Map<?, ?>) view.record.get("filterDefaults")).get("sinsurfile.org.name"));
        assertEquals(List.of("org in [100]"), view.record.get("columnFilters"));
    }
}
