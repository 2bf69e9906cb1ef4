// Stand-in for the HR import framework's row-log parameter: sheet, bill row range, the row in error and the message.
package kd.hr.hies.common.dto;

public class WriteRowLogParam {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final int rowIndex;
    private final String message;

    public WriteRowLogParam(String sheetName, int startIndex, int endIndex, int rowIndex, int column, String message) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.rowIndex = rowIndex;
        this.message = message;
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

    public int getRowIndex() {
        return rowIndex;
    }

    public String getMessage() {
        return message;
    }
}
