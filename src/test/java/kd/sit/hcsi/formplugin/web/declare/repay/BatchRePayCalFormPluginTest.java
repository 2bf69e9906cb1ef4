/*
 * Tests the batch repay calculation dialog, which is opened from the repay detail list. dialog
 * seeds STORE, opens the list, triggers the dialog and replays events on it. Tests then check
 * field visibility, lookup rows, input checks and a full run. A run stores a repay record, opens
 * the progress page under the same parent, and writes repay details, failure details and progress
 * into the app cache. awaitTasks must follow the run operation before any pool results are read.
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
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

class BatchRePayCalFormPluginTest {
    /**
     * %s takes the grants. There is no period 2. Welfare type 11 has an employee item at rate 0.08
     * and a company item at 0.16. File 801 has a Jan–Feb base of 10000, a non-current base of
     * 30000 and a base of 12000 from March. Payer 63 is disabled, and payer 62 and file 804 sit in
     * org 200. File 805 has status A. File 803 already has a detail for period 1 and type 11.
     */
    private static final String STORE = "store:{host_grant:[%s],"
        + "sitbs_sinsurperiod:[{id:1,startdate:'2026-01-01',enddate:'2026-01-31'},{id:3,startdate:'2026-03-01',enddate:'2026-03-31'},"
        + "{id:4,startdate:'2026-04-01',enddate:'2026-04-30'}],sitbs_welfaretype:[{id:11,name:'养老'}],"
        + "sitbs_insuranceitem:[{id:21,welfaretype:11,insurtypeattr:'paybaseofemployee'},{id:22,welfaretype:11,insurtypeattr:'paybaseofcompany'}],"
        + "sitbs_sinsurstd:[{id:31,entryentity:[{insuranceitem:21,rate:0.08},{insuranceitem:22,rate:0.16}]}],"
        + "hcsi_sibase:[{sinsurfile:801,welfaretype:11,startdate:'2026-01-01',enddate:'2026-02-28',paybaseofemployee:10000,paybaseofcompany:10000},"
        + "{sinsurfile:801,welfaretype:11,startdate:'2026-01-01',paybaseofemployee:30000,paybaseofcompany:30000,iscurrentversion:false},"
        + "{sinsurfile:801,welfaretype:11,startdate:'2026-03-01',paybaseofemployee:12000,paybaseofcompany:12000}],"
        + "sitbs_welfarepayer:[{id:61,org:100,status:'C',enable:'1'},{id:62,org:200,status:'C',enable:'1'},{id:63,org:100,status:'C',enable:'0'}],"
        + "hcsi_sinsurfile:[{id:801,employee:41,welfarepayer:61,org:100,status:'C',iscurrentversion:'1',startdate:'2025-01-01',sinsurstd:31},"
        + "{id:802,employee:42,welfarepayer:61,org:100,status:'C',iscurrentversion:'1',startdate:'2026-02-10'},"
        + "{id:803,number:'F803',employee:43,welfarepayer:61,org:100,status:'C',iscurrentversion:'1',sinsurstd:31},"
        + "{id:804,employee:44,welfarepayer:62,org:200,status:'C',iscurrentversion:'1'},{id:805,welfarepayer:61,org:100,status:'A',iscurrentversion:'1'}],"
        + "hcsi_sinsurrepaydet:[{id:901,sinsurfile:803,repayperiod:1,welfaretype:11}]}";

    private static HostView dialog(String grants, String events) {
        Fixture.run("{user:1," + String.format(STORE, grants) + ",open:{formId:'hcsi_sinsurrepaydet',list:true},"
            + "events:[['operation','donothing_batchrepaycal']" + events.replace("[[", "['@hcsi_batchrepaycal',") + "]}");
        return HostView.PAGES.values().stream().filter(v -> "hcsi_batchrepaycal".equals(v.getEntityId())).findFirst().orElseThrow();
    }

    /**
     * Returns an entry that starts with ",[[" so that dialog can rewrite it into a routed
     * propertyChanged event.
     */
    private static String set(String field, String value) {
        return ",[['propertyChanged','" + field + "'," + value + "]";
    }

    @Test
    void personScopeShowsAndRequiresOneSelector() {
        HostView view = dialog("{user:1}", "");
        // No person-scope selector is shown until a scope is picked. Picking adminorg then both
        // shows and requires only adminorgmul.
        assertEquals(Map.of("welfarepayermul", false, "adminorgmul", false, "sinsurfilemul", false), view.record.get("visible"));
        view.getModel().setValue("personscope", "adminorg");
        assertEquals(Map.of("welfarepayermul", false, "adminorgmul", true, "sinsurfilemul", false), view.record.get("visible"));
        assertEquals(Map.of("welfarepayermul", false, "adminorgmul", true, "sinsurfilemul", false), view.record.get("mustInput"));
    }

    @Test
    void lookupsListOnlyUsableAndPermittedPayersAndFiles() {
        // With a grant on org 100, only payer 61 is listed: 62 is in org 200 and 63 is disabled.
        // Files 801–803 are listed, while 804 (org 200) and 805 (status A) are left out.
        HostView view = dialog("{user:1,org:100}", ",[['f7','welfarepayermul'],[['f7','sinsurfilemul'],[['f7','adminorgmul']");
        Map<?, ?> rows = (Map<?, ?>) view.record.get("f7Rows");
        assertEquals(List.of(61L), rows.get("welfarepayermul"));
        assertEquals(List.of(801L, 802L, 803L), rows.get("sinsurfilemul"));
        assertEquals(Map.of("f7type", "1"), ((Map<?, ?>) view.record.get("f7Params")).get("sinsurfilemul"));
        assertEquals(Map.of(), ((Map<?, ?>) view.record.get("f7Params")).get("welfarepayermul"));
    }

    @Test
    void runIsRefusedOnBadInput() {
        String run = ",[['operation','donothing_batchrepaycal']";
        // The first run fails because pay period 3 is among the repay periods [1,3]. The second
        // run fails because payer 64 does not exist, so no file can be calculated. Both errors
        // accumulate in order.
        HostView view = dialog("{user:1}", set("personscope", "'welfarepayer'") + set("welfarepayermul", "[61]") + set("payperiod", "3")
            + set("repayperiodmul", "[1,3]") + run + set("repayperiodmul", "[1]") + set("welfarepayermul", "[64]") + run);
        assertEquals(List.of("error: \"实际缴纳期间\"不能是需补缴的期间，请检查后重试。", "error: 不存在可计算的社保档案。"), view.record.get("notifications"));
        // With the grant tied to entity hcsi_sibase, the run operation is cancelled silently: no
        // notification is shown and no repay record is stored.
        view = dialog("{user:1,entity:'hcsi_sibase'}", set("personscope", "'sinsurfile'") + set("sinsurfilemul", "[801]") + run);
        assertEquals(List.of(Map.of("key", "donothing_batchrepaycal", "cancelled", true)), view.record.get("operations"));
        assertNull(view.record.get("notifications"));
        assertTrue(Store.rows("hcsi_sinsurrepayrecord").isEmpty());
    }

    @Test
    void runCreatesTheRecordOpensTheProgressPageAndCalculatesOnThePool() {
        // awaitTasks lets the pooled calculation finish before the stored rows and the cache are
        // read.
        HostView view = dialog("{user:1}", set("personscope", "'welfarepayer'") + set("welfarepayermul", "[61]") + set("payperiod", "3")
            + set("repayperiodmul", "[1]") + set("welfaretypemul", "[11]") + set("repayresaon", "'漏缴'")
            + ",[['operation','donothing_batchrepaycal'],['awaitTasks']");
        assertTrue(view.isClosed());
        HostView loading = Fixture.open("hcsi_loadingcalculation");
        DynamicObject record = Store.rows("hcsi_sinsurrepayrecord").get(0);
        // The progress page gets the calculation type and the record id as a string, and it opens
        // under the dialog's parent rather than under the closed dialog.
        assertEquals(Map.of("calType", "repay", "recordId", record.getString("id")), loading.getFormShowParameter().getCustomParams());
        assertEquals(view.getParentView(), loading.getParentView());
        assertEquals("repay", view.getParentView().getPageCache().get("calType"));
        // Payer 61 covers files 801, 802 and 803, which gives a total of 3. 801 succeeds. 802
        // starts on 2026-02-10, after period 1, so it fails. 803 already has a period 1 detail, so
        // it needs no repay.
        assertEquals(List.of("2", 3, 1, 1, 1, "漏缴"), List.of(record.get("calstatus"), record.getInt("totalcount"), record.getInt("successcount"),
            record.getInt("failcount"), record.getInt("noneedrepaycount"), record.get("repayreason")));
        // Only details linked to the new repay record are checked, which excludes the seeded
        // detail 901. The datasource is "calculate".
        assertEquals(List.of("801 1 11 3 calculate"), Store.rows("hcsi_sinsurrepaydet").stream().filter(r -> r.get("repayrecord") != null)
            .map(r -> r.getLong("sinsurfile.id") + " " + r.getLong("repayperiod.id") + " " + r.getLong("welfaretype.id") + " "
                + r.getLong("payperiod.id") + " " + r.getString("datasource")).toList());
        // failtype "0" marks a failure and "1" marks a case where no repay is needed.
        assertEquals(List.of("802 0 该期间未参保，不可补退费。", "803 1 该期间已有补退费明细，无需补退费。"), Store.rows("hcsi_repaygendetail").stream()
            .map(r -> r.getLong("sinsurfile.id") + " " + r.getString("failtype") + " " + r.getString("reason")).toList());
        // Progress is cached in SITAppCache under the record id, with the key "CalTaskProgress_"
        // plus that id.
        CalTaskProgressInfoDTO progress = SITAppCache.get(record.getString("id"))
            .get("CalTaskProgress_" + record.getString("id"), CalTaskProgressInfoDTO.class);
        assertEquals(List.of(2, 3, 1, 1, 1, 1), List.of(progress.getStatus(), progress.getTotal(), progress.getSuccess(), progress.getFail(),
            progress.getNoNeedRepayCount(), progress.getTaskNum()));
    }

    @Test
    void repayDetailsHoldTheItemAmountsOfTheBaseCoveringEachPeriod() {
        dialog("{user:1}", set("personscope", "'sinsurfile'") + set("sinsurfilemul", "[801,803]") + set("payperiod", "4")
            + set("repayperiodmul", "[1,3]") + set("welfaretypemul", "[11]") + ",[['operation','donothing_batchrepaycal'],['awaitTasks']");
        // Period 1 uses the Jan–Feb base of 10000: 10000×0.08=800.00 and 10000×0.16=1600.00.
        // Period 3 uses 12000, giving 960.00 and 1920.00. The non-current 30000 row is never used.
        assertEquals(List.of("801 1 [800.00, 1600.00]", "801 3 [960.00, 1920.00]"), Store.rows("hcsi_sinsurrepaydet").stream()
            .filter(r -> r.get("repayrecord") != null).map(r -> r.getLong("sinsurfile.id") + " " + r.getLong("repayperiod.id") + " "
                + r.getDynamicObjectCollection("entryentity").stream().map(i -> i.getBigDecimal("itemvalue")).toList()).toList());
        // 803 is checked once per repay period. Period 1 already has a detail. Period 3 fails
        // because 803 has no base row for welfare type 11.
        assertEquals(List.of("803 1 1 该期间已有补退费明细，无需补退费。", "803 3 0 社保档案F803缺少福利类型养老的缴费基数。"), Store.rows("hcsi_repaygendetail").stream()
            .map(r -> r.getLong("sinsurfile.id") + " " + r.getLong("repayperiod.id") + " " + r.getString("failtype") + " " + r.getString("reason")).toList());
    }

    @Test
    void closingWithChangesAsksFirst() {
        // After a scope change, the close is held for a confirmation with callback id
        // continueClose. Answering Yes closes the dialog.
        HostView view = dialog("{user:1}", set("personscope", "'adminorg'") + ",[['close']");
        assertFalse(view.isClosed());
        assertEquals("continueClose", ((Map<?, ?>) ((List<?>) view.record.get("confirms")).get(0)).get("callBackId"));
        view.confirm("continueClose", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
