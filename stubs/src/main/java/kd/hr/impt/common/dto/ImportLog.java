// Stand-in for the HR import framework's import log: row errors by sheet and row range; a row with an entry failed.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.WriteRowLogParam;

/**
 * Collects row errors as ordered maps; a bill counts as failed when any entry on its sheet
 * overlaps its line range.
 */
public class ImportLog {
    private final List<Map<String, Object>> entries = new ArrayList<>();

    public void writeRowLog(WriteRowLogParam param) {
        add(param.getSheetName(), param.getStartIndex(), param.getEndIndex(), param.getRowIndex(), param.getMessage());
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        add(sheetName, startIndex, endIndex, startIndex, message);
    }

    private void add(String sheetName, int startIndex, int endIndex, int rowIndex, String message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("sheet", sheetName);
        entry.put("start", startIndex);
        entry.put("end", endIndex);
        entry.put("row", rowIndex);
        entry.put("message", message);
        entries.add(entry);
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public boolean hasError(ImportBillData bill) {
        return entries.stream().anyMatch(e -> bill.getSheetName().equals(e.get("sheet"))
            && (Integer) e.get("start") <= bill.getEndIndex() && (Integer) e.get("end") >= bill.getStartIndex());
    }
}
