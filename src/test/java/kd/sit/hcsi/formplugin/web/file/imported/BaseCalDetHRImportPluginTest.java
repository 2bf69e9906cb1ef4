/*
 * Imports entry values into existing 'hcsi_basecaldet' records through the fixture's import event
 * and reads back the first import report: 'log' holds one row number and message per error, and
 * 'succeeded' holds "entity:count" strings. Entries built by entry() are matched to stored entries
 * by entryentity_id and checked against each stored entry's welfare type.
 */
package kd.sit.hcsi.formplugin.web.file.imported;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class BaseCalDetHRImportPluginTest {
    private static final String STORE = """
        "store": {"host_grant": [{"user": 1}],
         "sitbs_welfaretype": [
          {"id": 11, "number": "SI01", "enable": "1", "status": "C", "attrentry": [{"attr": 1010}, {"attr": 1020}]},
          {"id": 12, "number": "SI02", "enable": "1", "status": "C", "attrentry": [{"attr": 1010}]},
          {"id": 13, "number": "SI03", "enable": "1", "status": "C"}],
         "hcsi_basecaldet": [
          {"id": 500, "entryentity": [{"id": 501, "welfaretype": 11}, {"id": 502, "welfaretype": 12}, {"id": 503, "welfaretype": 13}]},
          {"id": 600, "entryentity": [{"id": 601, "welfaretype": 11}, {"id": 602, "welfaretype": 12}]}]},
        "open": {"formId": "hcsi_basecaldet", "list": true},
        """;

    private static String entry(Object id, String type, int base) {
        // A null id leaves out entryentity_id. The type is referenced by number via $imptattr, and
        // the company base is base + 1 so the two bases can be told apart after the save.
        return "{" + (id == null ? "" : "\"entryentity_id\": " + id + ", ")
            + "\"welfaretype\": {\"$imptattr\": \"number\", \"number\": \"" + type + "\"},"
            + " \"paybaseofemployee\": " + base + ", \"paybaseofcompany\": " + (base + 1) + "}";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> runImport(String rows) {
        return (Map<String, Object>) ((List<?>) Fixture.run("{\"user\": 1, " + STORE
            + "\"events\": [[\"import\", \"hcsi_basecaldet_impt\", [" + rows + "]]]}").record.get("imports")).get(0);
    }

    @Test
    void entriesAreCheckedAgainstTheStoredEntries() {
        // Entry 601 is stored as type 11 but imported as SI02, so it fails to match (row 1). Entry
        // 602 repeats SI02 within the same record (row 2). The entry without an id is row 3, and
        // record 500, which has no entries, is row 4. No row succeeds, and entry 602 keeps its
        // null base.
        Map<String, Object> report = runImport("{\"id\": 600, \"entryentity\": [" + entry(601, "SI02", 1) + ", "
            + entry(602, "SI02", 2) + ", " + entry(null, "SI03", 3) + "]}, {\"id\": 500}");
        List<Map<String, Object>> log = (List<Map<String, Object>>) report.get("log");
        assertEquals(List.of("1 当前险种无法匹配对应分录行。", "2 档案下的险种不能重复,请检查后重试。",
                "3 分录内码不能为空，请先按导入模板导出后再导入数据。", "4 分录内码不能为空，请先按导入模板导出后再导入数据。"),
            log.stream().map(e -> e.get("row") + " " + e.get("message")).toList());
        assertEquals(List.of(), report.get("succeeded"));
        assertNull(Store.find("hcsi_basecaldet", 600L).getDynamicObjectCollection("entryentity").get(1).get("paybaseofemployee"));
    }

    @Test
    void basesTheWelfareTypeDoesNotUseAreClearedBeforeSave() {
        // SI01 (attrs 1010 and 1020) keeps both bases. SI02, whose attrentry lists only 1010,
        // keeps only its employee base. SI03, with no attributes, keeps neither, so its row reads
        // "null/null".
        Map<String, Object> report = runImport("{\"id\": 500, \"entryentity\": [" + entry(501, "SI01", 7000) + ", "
            + entry(502, "SI02", 7200) + ", " + entry(503, "SI03", 7400) + "]}");
        assertEquals(List.of("hcsi_basecaldet:1"), report.get("succeeded"));
        List<DynamicObject> entries = Store.find("hcsi_basecaldet", 500L).getDynamicObjectCollection("entryentity");
        assertEquals(List.of("7000/7001", "7200/null", "null/null"),
            entries.stream().map(e -> e.get("paybaseofemployee") + "/" + e.get("paybaseofcompany")).toList());
    }
}
