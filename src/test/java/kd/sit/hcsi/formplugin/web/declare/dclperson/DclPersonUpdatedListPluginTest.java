/*
 * Tests the page that lists the files added, updated and deleted by a declaration. page seeds a
 * declaration record and three files, opens the record, and from it shows the list page with 801
 * and 802 as added and 803 as deleted. Any extra events then run on that list page. Assertions
 * read per-control properties from the view record, the downloaded workbook held in TempFileCache,
 * and the operation log.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import host.Store;
import kd.bos.cache.TempFileCache;

class DclPersonUpdatedListPluginTest {
    /**
     * grants is placed inside the host_grant array. events must begin with a comma because it is
     * appended after the showForm entry.
     */
    private static HostView page(String grants, String events) {
        Fixture.run("{user:1,store:{host_grant:[" + grants + "],hcsi_dclrecord:[{id:70,name:'三月申报'}],hcsi_sinsurfile:["
            + "{id:801,number:'F1',name:'张三',status:'C',iscurrentversion:'1'},{id:802,number:'F2',name:'李四',status:'A',iscurrentversion:'1'},"
            + "{id:803,number:'F3',name:'王五',status:'C',iscurrentversion:'0'}]},open:{formId:'hcsi_dclrecord',pkId:70},"
            + "events:[['showForm','hcsi_dclpersonupdated',{addFiles:[801,802],updateFiles:[],deleteFiles:[803],dclRecordId:70}]"
            + events + "]}");
        return Fixture.open("hcsi_dclpersonupdated");
    }

    /**
     * Looks up the value that the named property (texts, indexMode and so on) holds for one
     * control key.
     */
    private static Object control(HostView view, String key, String property) {
        return ((Map<?, ?>) view.record.get(property)).get(key);
    }

    @Test
    void listsShowThePassedFilesWithCountsInTheTabs() {
        HostView view = page("", "");
        // The tab captions count the ids passed in: two added, none updated, one deleted.
        assertEquals("新增2人", control(view, "tabaddap", "texts"));
        assertEquals("更新0人", control(view, "tabupdateap", "texts"));
        assertEquals("删除1人", control(view, "tabdelap", "texts"));
        assertEquals(true, control(view, "delbill", "indexMode"));
        assertEquals("0", control(view, "updatebill", "queryType"));
        assertEquals(false, control(view, "addlistgridviewap", "paginationHide"));
    }

    @Test
    void exportWritesTheThreeListsIntoOneWorkbook() throws Exception {
        // The grant carries an export permission item. File 802 is selected in the added list
        // before the export button is clicked.
        HostView view = page("{user:1,entity:'hcsi_dclrecord',permItem:'4730fc9f000004ae'}",
            ",['@hcsi_dclpersonupdated','billListSelect','addbill',[802]],['@hcsi_dclpersonupdated','click','btnexport']");
        String url = (String) ((Map<?, ?>) ((List<?>) view.record.get("actions")).get(0)).get("download");
        // The file name is the record name followed by a ten-digit suffix, under a tempfile path.
        assertTrue(url.matches("tempfile/\\d+/三月申报更新名单_\\d{10}\\.xlsx"), url);
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(TempFileCache.FILES.get(url)))) {
            // The sheets come in the order added, deleted, updated, not in the tab order.
            assertEquals(List.of("新增人员", "删除人员", "更新人员"), List.of(book.getSheetName(0), book.getSheetName(1), book.getSheetName(2)));
            Sheet added = book.getSheetAt(0);
            assertEquals("档案编号", added.getRow(0).getCell(0).getStringCellValue());
            // Only the selected file 802 is written to the added sheet, so the next row is absent
            // even though 801 was also passed as added.
            assertEquals("李四", added.getRow(1).getCell(1).getStringCellValue());
            assertEquals("暂存", added.getRow(1).getCell(2).getStringCellValue());
            assertNull(added.getRow(2));
            assertEquals("否", book.getSheetAt(1).getRow(1).getCell(2).getStringCellValue());
            // The update list was empty, so its sheet holds nothing after the header row.
            assertNull(book.getSheetAt(2).getRow(1));
        }
        assertEquals("导出更新内容成功", Store.rows("host_oplog").get(0).getString("message"));
    }

    @Test
    void exportIsRefusedWithoutExportPermission() {
        // A grant with a different permission item refuses the export: no download action is
        // recorded, and the refusal is also written to the operation log.
        HostView view = page("{user:1,entity:'hcsi_dclrecord',permItem:'47150e89000000ac'}", ",['@hcsi_dclpersonupdated','click','btnexport']");
        assertEquals(List.of("error: 无“申报记录”的“导出”权限，请联系管理员。"), view.record.get("notifications"));
        assertNull(view.record.get("actions"));
        assertEquals("无“申报记录”的“导出”权限，请联系管理员。", Store.rows("host_oplog").get(0).getString("message"));
    }
}
