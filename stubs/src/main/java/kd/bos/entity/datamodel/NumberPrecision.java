// Stand-in for the host platform's number with its display precision.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPrecision {
    private BigDecimal result;
    private int precision;

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** The number shown: the result at its precision. */
    public BigDecimal getShown() {
        return result == null ? null : result.setScale(precision, RoundingMode.HALF_UP);
    }
}
