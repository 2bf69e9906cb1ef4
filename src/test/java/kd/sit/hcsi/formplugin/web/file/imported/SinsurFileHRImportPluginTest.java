/*
 * Imports social-insurance files into 'hcsi_sinsurfile', optionally with attached 'hcsi_sibase'
 * rows marked by $entity, and checks the report, whose log lines are prefixed with the sheet
 * entity and row number. Rows with an id update an existing file, and rows without one create a
 * new file with derived fields filled in. Dates are checked per row, and data permission is
 * enforced at save. The store grants 'hcsi_sibase' without limits but 'hcsi_sinsurfile' only for
 * org 1; employee 101 has two primary org relations, starting in 2020 and in 2023.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;

class SinsurFileHRImportPluginTest {
    private static final String STORE = """
        {"user": 1, "store": {
          "host_grant": [{"user": 1, "entity": "hcsi_sibase"}, {"user": 1, "entity": "hcsi_sinsurfile", "org": 1}],
          "bos_org": [{"id": 1, "number": "O1"}, {"id": 2, "number": "O2"}],
          "hrpi_employee": [{"id": 101, "empnumber": "E001", "assignment": 901}, {"id": 102, "empnumber": "E002", "assignment": 902}],
          "hsbs_empposorgrel": [
           {"id": 700, "employee": 101, "assignment": 901, "adminorg": 800, "isprimary": "1", "startdate": "2020-01-01"},
           {"id": 701, "employee": 101, "assignment": 901, "adminorg": 801, "isprimary": "1", "startdate": "2023-01-01"}],
          "sitbs_welfarepayer": [{"id": 7, "number": "P01"}, {"id": 8, "number": "P02"}],
          "sitbs_welfaretype": [{"id": 11, "number": "SI01", "enable": "1", "status": "C"}],
          "hcsi_sinsurfile": [
           {"id": 301, "employee": 102, "welfarepayer": 7, "iscurrentversion": "1", "status": "C", "org": 1},
           {"id": 302, "employee": 102, "welfarepayer": 8, "iscurrentversion": "1", "status": "E", "org": 1}]},
         "open": {"formId": "hcsi_sinsurfile", "list": true},
         "events": [["import", "hcsi_sinsurfile_impt", [%s]]]}
        """;

    private static String file(String employee, String payer, String org) {
        // Builds a new-file row with status 'A' that is marked as the current version.
        return "{\"employee\": {\"$imptattr\": \"number\", \"empnumber\": \"" + employee + "\"}, "
            + "\"welfarepayer\": {\"$imptattr\": \"number\", \"number\": \"" + payer + "\"}, "
            + "\"org\": {\"$imptattr\": \"number\", \"number\": \"" + org + "\"}, \"status\": \"A\", \"iscurrentversion\": \"1\"}";
    }

    private static String attachment(String employee, String payer) {
        // Builds an attachment row for type SI01, placed on the 'hcsi_sibase' sheet by $entity.
        return "{\"$entity\": \"hcsi_sibase\", \"employee\": {\"$imptattr\": \"number\", \"empnumber\": \"" + employee + "\"}, "
            + "\"welfarepayer\": {\"$imptattr\": \"number\", \"number\": \"" + payer + "\"}, "
            + "\"welfaretype\": {\"$imptattr\": \"number\", \"number\": \"SI01\"}}";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> runImport(String rows) {
        return (Map<String, Object>) ((List<?>) Fixture.run(String.format(STORE, rows)).record.get("imports")).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> report) {
        return ((List<Map<String, Object>>) report.get("log")).stream().map(e -> e.get("sheet") + ":" + e.get("row") + " " + e.get("message")).toList();
    }

    @Test
    void aFileInStatusEIsNotMatchedForUpdate() {
        // File 302 has status 'E', so its update row is reported as having no record and its bsled
        // stays null, while file 301 takes the new bsled. %tF formats the date as yyyy-MM-dd.
        Map<String, Object> report = runImport("{\"id\": 302, \"bsled\": \"2025-12-31\"}, {\"id\": 301, \"bsled\": \"2025-12-31\"}");
        assertEquals(List.of("hcsi_sinsurfile:1 No record with id 302 to update."), messages(report));
        assertNull(Store.find("hcsi_sinsurfile", 302L).get("bsled"));
        assertEquals("2025-12-31", String.format("%tF", Store.find("hcsi_sinsurfile", 301L).getDate("bsled")));
    }

    @Test
    void aDateCellThatIsNoRealDateIsItsRowsErrorAndTheOtherRowsGoOn() {
        // A wrong pattern and the impossible date of 30 February each fail only their own row. The
        // third row still updates file 301.
        Map<String, Object> report = runImport("{\"id\": 301, \"bsed\": \"30.01.2025\"}, {\"id\": 301, \"bsed\": \"2025-02-30\"}, "
            + "{\"id\": 301, \"bsed\": \"2025-01-31\"}");
        assertEquals(List.of("hcsi_sinsurfile:1 \"bsed\": \"30.01.2025\" is not a date (yyyy-MM-dd).",
            "hcsi_sinsurfile:2 \"bsed\": \"2025-02-30\" is not a date (yyyy-MM-dd)."), messages(report));
        assertEquals("2025-01-31", String.format("%tF", Store.find("hcsi_sinsurfile", 301L).getDate("bsed")));
    }

    @Test
    void dataPermissionIsCheckedByTheSaveNotByValidation() {
        // Both rows pass validation, but row 1's org O2 is not granted, so its save is refused and
        // only row 2 succeeds.
        Map<String, Object> report = runImport(file("E002", "P02", "O2") + ", " + file("E001", "P01", "O1"));
        assertEquals(List.of("hcsi_sinsurfile:1 No data permission to save this record."), messages(report));
        assertEquals(List.of("hcsi_sinsurfile:2"), report.get("succeeded"));
    }

    @Test
    void newFilesAndAttachmentsAreCompletedAndLinked() {
        // The first attachment links to the new file for E001 and P01, and the second to existing
        // file 301. The third, E002 with P02, finds only file 302 (status 'E') and is logged as
        // attachment row 3.
        Map<String, Object> report = runImport(file("E001", "P01", "O1") + ", " + attachment("E001", "P01") + ", "
            + attachment("E002", "P01") + ", " + attachment("E002", "P02"));
        assertEquals(List.of("hcsi_sibase:3 该员工没有当前有效的参保档案。"), messages(report));
        DynamicObject file = Store.select("hcsi_sinsurfile", new kd.bos.orm.query.QFilter("employee.id", "=", 101L)).get(0);
        assertEquals(HRDateTimeUtils.getSysMaxDate(), file.getDate("bsled"));
        // empposorgrel 701 is the relation starting in 2023, chosen over 700. assignment 901 comes
        // from employee 101, and adminorg 801 from relation 701.
        assertEquals(List.of(1000001L, 701L, 901L, 801L), List.of(file.getLong("manageregion.id"), file.getLong("empposorgrel.id"),
            file.getLong("assignment.id"), file.getLong("adminorg.id")));
        List<DynamicObject> attachments = Store.rows("hcsi_sibase");
        assertEquals(List.of(file.getLong("id"), 301L), attachments.stream().map(a -> a.getLong("sinsurfile.id")).toList());
        // The attachment linked to the new file also gets the system maximum date as its end date.
        assertEquals(HRDateTimeUtils.getSysMaxDate(), attachments.get(0).getDate("enddate"));
    }
}
