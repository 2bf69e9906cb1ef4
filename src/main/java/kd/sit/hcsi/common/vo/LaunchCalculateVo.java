/*
 * Holds the last period, welfare types and payers a user chose when launching a calculation. It is
 * Serializable with plain getters and setters, so it can be turned to and from JSON as the stored
 * setting.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 发起计算时用户最近一次的选择：社保期间、福利类型和实际参保单位，按用户保存为 JSON。
 */
public class LaunchCalculateVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 0: no period saved. */
    private long periodId;
    /**
     * Both sets start empty, so a fresh object has no selections rather than null sets.
     */
    private Set<Long> welfareTypes = new HashSet<>();
    private Set<Long> welfarePayers = new HashSet<>();

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }

    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }
}
