/*
 * Checks the header of the summary page embedded in a file's base page. It covers texts gathered
 * from the file, employee, organisation, payer and labour relation, the portrait url, and what
 * hides when values or the file are missing.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.formplugin.web.file.FileScenario.LIST;
import static kd.sit.hcsi.formplugin.web.file.FileScenario.openFile;
import static kd.sit.hcsi.formplugin.web.file.FileScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;

class SinsurFileSummaryPluginTest {
    @Test
    void headerShowsTheFilePersonPayerPortraitAndStatus() {
        openFile("");
        HostView summary = Fixture.open("hcsi_sinsurfile_summary");
        assertEquals(Map.of("name", "张三", "empnumber", "E001", "adminorg", "总部社保组织", "company", "A公司",
            "workplacelabelap", "深圳", "laborreltype", "正式", "laborrelstatus", "在职"), summary.record.get("texts"));
        // The stored path /photo/11.png comes back as a download url without its leading slash.
        assertEquals(Map.of("headsculpture", "/attachment/download.do?path=photo/11.png"), summary.record.get("urls"));
        assertEquals(true, ((Map<?, ?>) summary.record.get("visible")).get("savelabelap"));
    }

    @Test
    void missingValuesAndMissingFilesLeaveTheHeaderHidden() {
        run(LIST, "[['hyperlink', 'number', 3]]");
        HostView summary = Fixture.open("hcsi_sinsurfile_summary");
        // File 3's employee 13 has no employee row and the file has no payer or labour relation,
        // so only name and org appear and those labels hide.
        assertEquals(Map.of("name", "王五", "adminorg", "总部社保组织"), summary.record.get("texts"));
        assertEquals(false, ((Map<?, ?>) summary.record.get("visible")).get("laborreltype"));
        // An id with no file records no texts and hides the company.
        summary = run("{formId: 'hcsi_sinsurfile_summary', customParams: {sinsur_file_id: 9000000000}}", "[]");
        assertNull(summary.record.get("texts"));
        assertEquals(false, ((Map<?, ?>) summary.record.get("visible")).get("company"));
    }
}
