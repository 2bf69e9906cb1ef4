// Stand-in for the host platform's decimal property: precision, scale, zero display, null allowed and summary.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.SummaryToField;

public class DecimalProp extends DynamicProperty {
    private int precision;
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;
    private SummaryToField summaryToField;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
