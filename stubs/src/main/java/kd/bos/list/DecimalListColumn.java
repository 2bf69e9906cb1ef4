// Stand-in for the host platform's decimal column of a list: zero display and summary.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
