// Stand-in for the host platform's total of a list column.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {
    private final String fieldKey;
    private final Object value;
    private final int sumType;
    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int sumType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.sumType = sumType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** The value shown: the number at its precision when one is set. */
    public Object getValue() {
        return numberPrecision == null ? value : numberPrecision.getShown();
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}
