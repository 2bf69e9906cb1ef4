// Stand-in for the HR import framework's parsed row: the data of one bill, its sheet rows and its record id.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final String mainEntityId;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private Long pkId;

    public ImportBillData(JSONObject data, String mainEntityId, String sheetName, int startIndex, int endIndex, Long pkId) {
        this.data = data;
        this.mainEntityId = mainEntityId;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pkId = pkId;
    }

    /** Entity number to the bill's fields; a reference is an object with "$imptattr", an entry an array. */
    public JSONObject getData() {
        return data;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Long getPkId() {
        return pkId;
    }
}
