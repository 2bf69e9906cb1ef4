/*
 * Drives the launch-calculation page through the scenario runner and checks the records it leaves
 * in Store: tasks, calculated details, failure details, locks, cache entries and the saved last
 * selection. DATA sets up periods, welfare types, payers, a standard with three item rates, and
 * files with their pay bases. LAUNCH adds a granted user and the events that pick period 11 and
 * both payers and press OK. Each test appends or rewrites events by string replacement and closes
 * the JSON with "]}".
 */
package kd.sit.hcsi.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

class LaunchCalculateFormPluginTest {
    /** Two periods, three welfare types (two of China), two payers of orgs 100 and 200, one standard, three files (F001 with a history version and a history base). */
    static final String DATA = "sitbs_sinsurperiod:[{id:11,number:'202601',name:'2026-01',periodtype:1010},{id:12,name:'2026Q1',periodtype:1020}],"
        + "sitbs_welfaretype:[{id:31,name:'养老',country:1000001},{id:32,name:'医疗',country:1000001},{id:33,name:'MPF',country:1000002}],"
        + "sitbs_welfarepayer:[{id:21,number:'P1',name:'上海公司',org:100},{id:22,number:'P2',name:'北京公司',org:200}],"
        + "sitbs_insuranceitem:[{id:41,welfaretype:31,insurtypeattr:'paybaseofemployee'},{id:42,welfaretype:31,insurtypeattr:'paybaseofcompany'},"
        + "{id:43,welfaretype:32,insurtypeattr:'paybaseofemployee'}],"
        + "sitbs_sinsurstd:[{id:51,entryentity:[{insuranceitem:41,rate:0.08},{insuranceitem:42,rate:0.16},{insuranceitem:43,rate:0.02}]}],"
        + "hrpi_employee:[{id:81,empnumber:'E001'}],hcsi_sinsurfile:[{id:61,number:'F001',name:'张三',employee:81,welfarepayer:21,sinsurstd:51,status:'C',iscurrentversion:'1'},"
        + "{id:60,number:'F001',boid:61,welfarepayer:21,sinsurstd:51,status:'C',iscurrentversion:'0'},"
        + "{id:62,number:'F002',welfarepayer:21,sinsurstd:51,status:'C',iscurrentversion:'1'},{id:63,number:'F003',welfarepayer:22,sinsurstd:51,status:'C',iscurrentversion:'1'}],"
        + "hcsi_sibase:[{sinsurfile:61,welfaretype:31,paybaseofemployee:10000,paybaseofcompany:12000},{sinsurfile:61,welfaretype:32,paybaseofemployee:10000},"
        + "{sinsurfile:61,welfaretype:32,paybaseofemployee:30000,enddate:'2026-03-31',iscurrentversion:false},"
        + "{sinsurfile:62,welfaretype:31,paybaseofemployee:8000,paybaseofcompany:8000},{sinsurfile:63,welfaretype:31,paybaseofemployee:5000,paybaseofcompany:5000},"
        + "{sinsurfile:63,welfaretype:32,paybaseofemployee:5000}]";
    /** The launch of both payers for period 11 by user 1, who may do anything. */
    static final String LAUNCH = "{user:1,store:{host_grant:[{user:1}]," + DATA + "},open:{formId:'hcsi_launchcalculate'},events:["
        + "['propertyChanged','sinsurperiod',11],['propertyChanged','mulwelfarepayer',[21,22]],['click','btnok']";

    /**
     * Returns the sorted ids of a multi-select base-data value, read from each row's
     * fbasedataid_id, so assertions do not depend on row order.
     */
    private static List<Long> ids(Object rows) {
        return ((List<?>) rows).stream().map(r -> ((DynamicObject) r).getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    @Test
    void launchCalculatesTheFilesOfEachPayerAndHandsTheKeyBack() {
        // No welfare type is chosen, so the prefilled types 31 and 32 of country 1000001 are the
        // ones calculated.
        HostView view = Fixture.run(LAUNCH + "]}");
        assertTrue(view.isClosed());
        assertTrue(((Map<?, ?>) view.returnedData()).containsKey("cacheUUID"));
        // There is one task per payer: 21 and 22.
        assertEquals(2, Store.rows("hcsi_sinsurtask").size());
        Map<Long, DynamicObject> persons = Store.rows("hcsi_calperson").stream()
            .collect(Collectors.toMap(p -> p.getLong("sinsurfile"), p -> p));
        // File 62 (F002) fails and file 60 is a history version, so details exist only for files
        // 61 and 63.
        assertEquals(List.of(61L, 63L), persons.keySet().stream().sorted().toList());
        List<BigDecimal> amounts = persons.get(61L).getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getBigDecimal("itemvalue")).toList();
        // Each amount is a rate times a current base of file 61: item 41 gives 0.08 × 10000 =
        // 800.00, item 42 gives 0.16 × 12000 = 1920.00, and item 43 gives 0.02 × 10000 = 200.00.
        // The history base of 30000 would have given 600.00.
        assertEquals(List.of(new BigDecimal("800.00"), new BigDecimal("1920.00"), new BigDecimal("200.00")), amounts);
        assertEquals(List.of("2", "F001", "张三", "E001"), List.of(persons.get(61L).getString("calstatus"), persons.get(61L).getString("filenumberdb"),
            persons.get(61L).getString("namedb"), persons.get(61L).getString("empnumberdb")));
        // F002 has no base of the medical type: a failure detail of its task's generation record
        assertEquals(1, Store.rows("hcsi_sinsurgendetail").size());
        DynamicObject failure = Store.rows("hcsi_sinsurgendetail").get(0);
        assertEquals(62L, failure.getLong("sinsurfile"));
        assertEquals("社保档案F002缺少福利类型医疗的缴费基数。", failure.getString("errmsg"));
        // All task locks are released once the run ends.
        assertTrue(Store.rows("host_mutexlock").isEmpty());
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + ((Map<?, ?>) view.returnedData()).get("cacheUUID"));
        // The cache under the returned key holds calType "2" and both task ids.
        assertEquals(List.of("2", 2), List.of(cache.get("calType", String.class), cache.get("calTaskIdList", List.class).size()));
        assertEquals(List.of(1L, 1L), Store.rows("hcsi_sinsurgenrecord").stream().map(r -> r.getLong("creator")).toList());
        // The type set is written in its iteration order, which puts 32 before 31 here.
        assertEquals("{\"periodId\":11,\"welfarePayers\":[21,22],\"welfareTypes\":[32,31]}",
            Store.rows("host_usersetting").get(0).getString("value"));
    }

    @Test
    void fromTheTaskListTheWaitPageHandsTheRunToTheProgressPage() {
        // The replacements open the task list, run donothing_launchcal, send the field and OK
        // events to the launch page opened from it, and send a progress tick to the loading page.
        HostView list = Fixture.run(LAUNCH.replace("open:{formId:'hcsi_launchcalculate'},events:[", "open:{formId:'hcsi_sinsurtask',list:true},"
            + "events:[['operation','donothing_launchcal'],").replace("['propertyChanged'", "['@hcsi_launchcalculate','propertyChanged'")
            .replace("['click','btnok']", "['@hcsi_launchcalculate','click','btnok'],['@hcsi_loadingcalculation','progress','progressbarap']") + "]}");
        List<?> shown = (List<?>) list.record.get("formsShown");
        assertEquals(List.of("hcsi_launchcalculate", "hcsi_loadingcalculation", "hcsi_calcheckwait"),
            shown.stream().map(f -> ((Map<?, ?>) f).get("formId")).toList());
        HostView progress = Fixture.open("hcsi_loadingcalculation");
        Map<?, ?> texts = (Map<?, ?>) progress.record.get("texts");
        // Two payers, none waiting, two details calculated, one failed (F002), and 100 percent
        // progress.
        assertEquals(List.of("2", "0", "2", "1", "100"), List.of(texts.get("welfarepayerlabel"), texts.get("wait"), texts.get("success"),
            texts.get("fail"), texts.get("progressnumlabel")));
        // The background task is tied to the list page that started it.
        assertEquals(list.getPageId(), Store.rows("host_bgtask").get(0).getString("parentpageid"));
    }

    @Test
    void auditedTaskOrLockedTaskIsNotLaunchedAgain() {
        // Task 71 of payer 21 and task 72 of payer 22, which holds a push lock, already exist for
        // period 11.
        Fixture.run(LAUNCH.replace("host_grant:", "hcsi_sinsurtask:[{id:71,number:'T1',welfarepayer:21,sinsurperiod:11,status:'C'},"
            + "{id:72,number:'T2',welfarepayer:22,sinsurperiod:11,status:'A'}],host_mutexlock:[{entity:'hcsi_sinsurtask',pk:'72',opkey:'donothing_push'}],host_grant:") + "]}");
        // Neither payer is calculated again, and the existing lock is left in place.
        assertTrue(Store.rows("hcsi_calperson").isEmpty());
        assertEquals(1, Store.rows("host_mutexlock").size());
    }

    @Test
    void prefillTakesTheLastSelectionWithinTheUsersPayersOrAllChineseTypes() {
        // With no stored selection, the page prefills every welfare type of country 1000001 and no
        // period.
        HostView fresh = Fixture.run("{user:1,store:{" + DATA + "},open:{formId:'hcsi_launchcalculate'},events:[]}");
        assertEquals(List.of(31L, 32L), ids(fresh.getModel().getValue("welfaretype")));
        assertNull(fresh.getModel().getValue("sinsurperiod"));
        // User 1 may see only org 200, and the stored selection names period 11, types 31 and 33,
        // and both payers.
        HostView last = Fixture.run("{user:1,store:{host_grant:[{user:1,org:200}],host_usersetting:[{user:1,key:'LaunchCalculatePluginLastSelection',"
            + "value:'{\"periodId\":11,\"welfareTypes\":[31,33],\"welfarePayers\":[21,22]}'}]," + DATA + "},open:{formId:'hcsi_launchcalculate'},"
            + "events:[['f7','sinsurperiod'],['f7','mulwelfarepayer']]}");
        assertEquals(11L, last.getModel().getDataEntity().getLong("sinsurperiod"));
        // Type 33 belongs to country 1000002 and is dropped; payer 21 of org 100 is dropped too.
        assertEquals(List.of(31L), ids(last.getModel().getValue("welfaretype")));
        assertEquals(List.of(22L), ids(last.getModel().getValue("mulwelfarepayer")));
        // The F7 lists for period and payers offer only those same rows.
        assertEquals(Map.of("sinsurperiod", List.of(11L), "mulwelfarepayer", List.of(22L)), last.record.get("f7Rows"));
    }

    @Test
    void okNeedsPeriodPayersAndTheLaunchRight() {
        // Without a period, the OK click stops at a tip.
        HostView noPeriod = Fixture.run("{user:1,store:{" + DATA + "},open:{formId:'hcsi_launchcalculate'},events:[['click','btnok']]}");
        assertEquals(List.of("tip: 请按要求填写“社保期间”。"), noPeriod.record.get("notifications"));
        // A grant for another permission item makes OK fail with an error, and no task is created.
        HostView noRight = Fixture.run(LAUNCH.replace("host_grant:[{user:1}]", "host_grant:[{user:1,permItem:'other'}]") + "]}");
        assertEquals(List.of("error: 对不起，您的“社保计算”发起计算权限已发生变更，无法继续操作，请重新打开页面。"), noRight.record.get("notifications"));
        assertTrue(Store.rows("hcsi_sinsurtask").isEmpty());
    }

    @Test
    void cancelAsksBeforeDroppingChanges() {
        // A changed field makes cancel ask first and only answering Yes closes the page; an
        // untouched page closes straight away.
        HostView changed = Fixture.run("{user:1,store:{" + DATA + "},open:{formId:'hcsi_launchcalculate'},events:["
            + "['propertyChanged','sinsurperiod',11],['click','btncancel']]}");
        assertEquals("cotinue_close", ((List<Map<?, ?>>) changed.record.get("confirms")).get(0).get("callBackId"));
        assertTrue(!changed.isClosed());
        changed.confirm("cotinue_close", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(changed.isClosed());
        assertTrue(Fixture.run("{user:1,store:{" + DATA + "},open:{formId:'hcsi_launchcalculate'},events:[['click','btncancel']]}").isClosed());
    }
}
