/*
 * Imports social-insurance base records from sheet rows, where each row names an employee and a
 * payer plus columns named wt<typeNumber>__<field>. Every listed type becomes one 'hcsi_sibase'
 * record linked to the current file of that employee and payer. The tests check the report's 'log'
 * and 'succeeded' entries and the saved rows. Files 301, 302 and 303 have statuses 'C', 'A' and
 * 'E'; type numbers SI01 and SI011 share a prefix, so columns must be split on the full number.
 */
package kd.sit.hcsi.formplugin.web.file.imported;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class SiBaseHrImportPluginTest {
    private static final String SCENARIO = """
        {"user": 1, "store": {
          "host_grant": [{"user": 1}],
          "hrpi_employee": [{"id": 101, "empnumber": "E001"}, {"id": 102, "empnumber": "E002"}, {"id": 103, "empnumber": "E003"}],
          "sitbs_welfarepayer": [{"id": 7, "number": "P01"}],
          "sitbs_welfaretype": [{"id": 11, "number": "SI01", "enable": "1", "status": "C"},
                                {"id": 12, "number": "SI02", "enable": "1", "status": "C"},
                                {"id": 13, "number": "SI011", "enable": "1", "status": "C"}],
          "hcsi_sinsurfile": [
           {"id": 301, "employee": 101, "welfarepayer": 7, "iscurrentversion": "1", "status": "C"},
           {"id": 302, "employee": 102, "welfarepayer": 7, "iscurrentversion": "1", "status": "A"},
           {"id": 303, "employee": 103, "welfarepayer": 7, "iscurrentversion": "1", "status": "E"}]},
         "open": {"formId": "hcsi_sibase", "list": true},
         "events": [["import", "hcsi_sibase_impt", [%s]]]}
        """;

    private static String row(String employee, String cells) {
        // The payer is always P01. cells is appended unchanged, so it must start with a comma.
        return "{\"employee\": {\"$imptattr\": \"number\", \"empnumber\": \"" + employee + "\"}, "
            + "\"welfarepayer\": {\"$imptattr\": \"number\", \"number\": \"P01\"}" + cells + "}";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> runImport(String... rows) {
        // Rows are inserted through String.format, so any '%' in a row would be read as a format
        // specifier.
        return (Map<String, Object>) ((List<?>) Fixture.run(String.format(SCENARIO, String.join(", ", rows)))
            .record.get("imports")).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> report) {
        return ((List<Map<String, Object>>) report.get("log")).stream().map(e -> e.get("row") + " " + e.get("message")).toList();
    }

    @Test
    void eachRowBecomesOneSavedRecordPerWelfareTypeOfItsCurrentFile() {
        // One sheet row yields three records, all linked to file 301 (employee 101 with payer
        // P01). SI02 is marked 否 and is saved with insured false and a null employee base, even
        // though 100 was given. 'succeeded' counts sheet rows, not records.
        Map<String, Object> report = runImport(row("E001", ", \"wtSI01__insured\": \"是\", \"wtSI01__paybaseofemployee\": 5000,"
            + " \"wtSI02__insured\": \"否\", \"wtSI02__paybaseofemployee\": 100, \"wtSI011__insured\": \"是\", \"wtSI011__paybaseofemployee\": 700"));
        assertEquals(List.of("hcsi_sibase:1"), report.get("succeeded"));
        List<DynamicObject> saved = Store.rows("hcsi_sibase");
        assertEquals(List.of("SI01 301 5000", "SI011 301 700", "SI02 301 null"), saved.stream().map(r -> r.getString("welfaretype.number") + " "
            + r.getLong("sinsurfile.id") + " " + r.get("paybaseofemployee")).toList());
        assertEquals(Boolean.FALSE, saved.get(2).get("insured"));
    }

    @Test
    void rowsAreValidatedWithAllTheirMessages() {
        // Row 2 repeats row 1's employee and payer. Row 3 has an unknown type SI09, an invalid
        // yes/no value "x" and no insured type; its three messages are joined with the line
        // separator into one log entry. Only row 1's record is saved.
        Map<String, Object> report = runImport(row("E001", ", \"wtSI01__insured\": \"是\""), row("E001", ", \"wtSI01__insured\": \"是\""),
            row("E002", ", \"wtSI09__insured\": \"x\""));
        assertEquals(List.of("2 工号和参保单位相同，不允许导入。", "3 不存在编码为“SI09”的已审核、可用的险种，请检查后重试。"
            + System.lineSeparator() + "请填写 是 或 否。" + System.lineSeparator() + "请至少填写一个需参保的险种。"), messages(report));
        assertEquals(1, Store.rows("hcsi_sibase").size());
    }

    @Test
    void aRowWhoseRecordsFailTheSaveCheckIsLoggedAndNothingOfItSaved() {
        // E003's only file, 303, has status 'E', so neither of its two records finds a file. Each
        // fails the required check, and the messages are joined with a trailing separator. Nothing
        // from row 1 is saved, while row 2 is linked to file 302 (status 'A').
        Map<String, Object> report = runImport(row("E003", ", \"wtSI01__insured\": \"是\", \"wtSI02__insured\": \"是\""),
            row("E002", ", \"wtSI01__insured\": \"是\""));
        assertEquals(List.of("1 \"sinsurfile\" is required." + System.lineSeparator() + "\"sinsurfile\" is required."
            + System.lineSeparator()), messages(report));
        assertEquals(List.of(302L), Store.rows("hcsi_sibase").stream().map(r -> r.getLong("sinsurfile.id")).toList());
    }

    @Test
    void aBlankFirstRowLeavesTheFileLookupOfTheOtherRows() {
        // The blank first row does not stop row 2 from finding file 301; succeeded reads
        // "hcsi_sibase:2", and every saved record points to 301.
        Map<String, Object> report = runImport("{}", row("E001", ", \"wtSI01__insured\": \"是\""));
        assertEquals(List.of("hcsi_sibase:2"), report.get("succeeded"));
        assertTrue(Store.rows("hcsi_sibase").stream().allMatch(r -> r.getLong("sinsurfile.id") == 301L));
    }
}
