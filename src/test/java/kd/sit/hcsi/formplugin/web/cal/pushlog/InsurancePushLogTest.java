/*
 * Tests the push log page and list: the page is shown in view mode with only the panels that match
 * its push type. Exporting entries and opening a log from the list are checked against permission
 * items. The right that is needed changes with the calling app, shown by appId or the isHsas
 * param. The list also shows how long each push took, worked out from its start and end times.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;

class InsurancePushLogTest {
    /**
     * Log 901 is of push type 1 and log 902 of type 2, and their time spans are used for the
     * duration column.
     */
    private static final String LOGS = "hcsi_insurpushlog:[{id:901,number:'PUSH-901',pushtype:'1',starttime:'2026-11-30 10:00:00',"
        + "endtime:'2026-11-30 10:01:05'},{id:902,number:'PUSH-902',pushtype:'2',starttime:'2026-11-30 11:00:00',endtime:'2026-11-30 13:00:07'}]";

    private static HostView run(String grants, String open, String events) {
        // The store holds the grant rows given and the two logs, and the current user is 2.
        return Fixture.run("{user:2,store:{host_grant:[" + grants + "]," + LOGS + "},open:" + open + ",events:" + events + "}");
    }

    @Test
    void pushLogIsShownReadOnlyWithThePanelsOfItsType() {
        HostView push = run("", "{formId:'hcsi_insurpushlog',pkId:901}", "[]");
        // A type 1 log hides the recall panels.
        assertEquals(Map.of("recallsuccessap", false, "recallfailap", false), push.record.get("visible"));
        assertEquals("VIEW", push.record.get("billStatus"));
        assertEquals("PUSH-901", push.record.get("tabName"));
        HostView recall = run("", "{formId:'hcsi_insurpushlog',pkId:902}", "[]");
        // A type 2 log hides the push failure panel and the withhold and payroll group fields.
        assertEquals(Map.of("pushfailap", false, "withholddate", false, "withholdtype", false, "payrollgroup", false),
            recall.record.get("visible"));
    }

    @Test
    void entryExportNeedsTheExportRight() {
        // A grant with only a permission item and no entity does not allow the export. The export
        // is cancelled, while the save after it still runs.
        HostView refused = run("{user:2,permItem:'2NCDK0ZD9WEQ'}", "{formId:'hcsi_insurpushlog',pkId:901}",
            "[['operation','exportentry_pushfail'],['operation','save']]");
        assertEquals(List.of("error: 无“社保计算”的“导出推送日志”权限，请联系管理员。"), refused.record.get("notifications"));
        assertEquals(List.of(Map.of("key", "exportentry_pushfail", "cancelled", true), Map.of("key", "save")),
            refused.record.get("operations"));
        // The refused export still leaves an operation log row named export.
        assertEquals("导出", Store.rows("host_oplog").get(0).getString("opname"));
        // Under the hsas app the same task grant is refused, and the error names that app's
        // object.
        HostView payroll = run("{user:2,entity:'hcsi_sinsurtask',permItem:'3=739I1MVNDI'}", "{formId:'hcsi_insurpushlog',pkId:901,appId:'hsas'}",
            "[['operation','exportentry_recall']]");
        assertEquals(List.of("error: 无“社保业务数据”的“导出推送日志”权限，请联系管理员。"), payroll.record.get("notifications"));
        // The same grant without the hsas app id allows the export.
        HostView granted = run("{user:2,entity:'hcsi_sinsurtask',permItem:'3=739I1MVNDI'}", "{formId:'hcsi_insurpushlog',pkId:901}",
            "[['operation','exportentry_recallfail']]");
        assertNull(granted.record.get("notifications"));
    }

    @Test
    void listShowsTheTimeEachPushTook() {
        HostView list = run("", "{formId:'hcsi_insurpushlog',list:true}", "[['loadList']]");
        // 10:00:00 to 10:01:05 is 1 minute 5 seconds; 11:00:00 to 13:00:07 is 2 hours 0 minutes 7
        // seconds, so the zero minutes are kept.
        assertEquals(List.of(Map.of("costtime", "1分5秒"), Map.of("costtime", "2小时0分7秒")), list.record.get("listCells"));
    }

    @Test
    void numberOpensThePushLogForAUserWithTheViewRight() {
        // A task grant with this permission item opens log 902 from its number in view mode.
        HostView list = run("{user:2,entity:'hcsi_sinsurtask',permItem:'2NCDK0ZD9WEQ'}", "{formId:'hcsi_insurpushlog',list:true}",
            "[['hyperlink','number',902]]");
        HostView bill = Fixture.open("hcsi_insurpushlog");
        assertEquals(902L, bill.getModel().getDataEntity().getPkValue());
        assertEquals("VIEW", bill.record.get("billStatus"));
        // A grant on another entity is refused, and no form opens.
        HostView refused = run("{user:2,entity:'hsas_insurancedata'}", "{formId:'hcsi_insurpushlog',list:true}",
            "[['hyperlink','number',902]]");
        assertEquals(List.of("error: 无“社保计算”的“查看推送日志”权限，请联系管理员。"), refused.record.get("notifications"));
        assertEquals(null, refused.record.get("formsShown"));
        assertEquals(1, ((List<?>) list.record.get("formsShown")).size());
        // With isHsas the check moves to the other app's object, so a task grant without the item
        // is refused.
        HostView payroll = run("{user:2,entity:'hcsi_sinsurtask'}", "{formId:'hcsi_insurpushlog',list:true,customParams:{isHsas:true}}",
            "[['hyperlink','number',902]]");
        assertEquals(List.of("error: 无“社保业务数据”的“查看推送日志”权限，请联系管理员。"), payroll.record.get("notifications"));
    }
}
