/*
 * Drives the single-file base calculation page through scripted host scenarios and checks the
 * recorded page state, the model values, the data returned to the caller and the stored rows.
 * scenario builds the script: the page is shown for one file, and each event is replayed on that
 * page. single runs the script and fetches the page by form id. rule reads the matched rule id
 * from the model. Every test builds a fresh scenario, so no page state carries from one test to
 * the next.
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

import com.alibaba.fastjson.JSON;

import host.Fixture;
import host.HostRunner;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The single-file calculation page. */
class GenBasePreSinglePagePluginTest {
    private static String scenario(long fileId, String... events) {
        StringBuilder s = new StringBuilder("['show',{formId:'hcsi_genbasesingle',customParams:{sinSurFileId:" + fileId + "}}]");
        for (String e : events) {
            s.append(",['@hcsi_genbasesingle',").append(e).append(']');
        }
        return fromRecordList("{user:1}", "", s.toString());
    }

    private static HostView single(long fileId, String... events) {
        Fixture.run(scenario(fileId, events));
        return page("hcsi_genbasesingle");
    }

    /**
     * An empty rule field maps to 0 rather than null, so tests can assert that a rule was cleared
     * with a plain long comparison.
     */
    private static long rule(HostView view) {
        DynamicObject rule = (DynamicObject) view.getModel().getValue("basecalrule");
        return rule == null ? 0L : rule.getLong("id");
    }

    @Test
    void fillsTheRuleOfTheActualOrTheoreticalPayerAndAsksBeforeClosingOnUserChanges() {
        HostView view = single(501, "'propertyChanged','startdate','2025-01-01'");
        assertEquals(true, ((Map<?, ?>) view.record.get("visible")).get("matchtype"));
        // Setting the start date alone is enough for the page to match rule 900 for file 501.
        assertEquals(900L, rule(view));
        view.getModel().setValue("matchtype", "1");
        // Switching the match type to "1" leaves no rule at this date, so the field is emptied.
        assertEquals(0L, rule(view));
        view.getModel().setValue("sinsurtypes", List.of(1));
        // After user edits the first close is held back for a confirmation, and the page stays
        // open.
        view.close();
        assertFalse(view.isClosed());
        // the rule is filled by the page, not by the user
        assertEquals("startdate, matchtype, sinsurtypes", ((Map<?, ?>) ((List<?>) view.record.get("confirms")).get(0)).get("detail"));
        // Answering Yes to the continue_close callback is what finally closes the page.
        view.confirm("continue_close", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void calculatesTheFilesBasesWithinTheStandardAndReturnsTheSelectedTypes() {
        HostView view = single(502, "'propertyChanged','startdate','2025-01-01'", "'propertyChanged','sinsurtypes',[2,1]",
            "'operation','donothing_cal'");
        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) view.returnedData();
        assertNull(returned.get("errMsg"));
        Map<?, ?> data = (Map<?, ?>) returned.get("data");
        // The keys of the returned data keep the order in which the types were selected, [2,1],
        // not numeric order.
        assertEquals(List.of(2L, 1L), List.copyOf(data.keySet()));
        // Each insurance type maps item ids to bases with two decimals, so BigDecimal equality
        // also checks the scale.
        assertEquals(Map.of(1010L, new BigDecimal("25000.00"), 1020L, new BigDecimal("25000.00")), data.get(2L));
        assertEquals(new BigDecimal("20000.00"), ((Map<?, ?>) data.get(1L)).get(1010L));
        // Exactly one operation log row is written for the calculation.
        assertEquals(1, Store.rows("host_oplog").size());
    }

    @Test
    void runnerOutputOfTheBasesReturnedToTheCardIsJsonWithStringKeys() {
        // Runs the same script through HostRunner.output and parses the serialized result with
        // fastjson2, so the test sees the data as JSON rather than as Java maps.
        com.alibaba.fastjson2.JSONObject out = com.alibaba.fastjson2.JSON.parseObject(HostRunner.output(JSON.parseObject(scenario(502,
            "'propertyChanged','startdate','2025-01-01'", "'propertyChanged','sinsurtypes',[2,1]", "'operation','donothing_cal'"))));
        Map<?, ?> data = out.getJSONArray("views").getJSONObject(1).getJSONObject("returnedData").getJSONObject("data");
        // Once serialized, the Long type keys appear as the strings "2" and "1" and keep their
        // selection order.
        assertEquals(List.of("2", "1"), List.copyOf(data.keySet()));
        assertEquals(List.of("1010", "1020"), List.copyOf(((Map<?, ?>) data.get("2")).keySet()));
    }

    @Test
    void missingRuleAndDeletedFileAreReported() {
        // With match type "1" at 2023-06-01 no rule is found, so an error is shown and the page
        // stays open.
        HostView noRule = single(501, "'propertyChanged','startdate','2023-06-01'", "'propertyChanged','matchtype','1'",
            "'operation','donothing_cal'");
        assertEquals(List.of("error: 在基数生效日期时点，根据“按理论参保单位匹配”无法找到基数计算规则。"), noRule.record.get("notifications"));
        assertFalse(noRule.isClosed());

        HostView noWage = single(503, "'propertyChanged','startdate','2025-01-01'", "'propertyChanged','sinsurtypes',[1]",
            "'operation','donothing_cal'");
        // A file with no declared wage is reported through errMsg, a JSON object keyed by the file
        // id.
        assertEquals("{\"503\":\"档案没有申报工资。\"}", ((Map<?, ?>) noWage.returnedData()).get("errMsg"));

        // Only the show entry is sent. File 599 produces the deleted-file error, and the page is
        // left in VIEW status.
        HostView deleted = single(599);
        assertEquals(List.of("error: 参保档案已被删除，请刷新后重试。"), deleted.record.get("notifications"));
        assertEquals("VIEW", deleted.record.get("status"));
    }
}
