/*
 * Carries the inputs of one repay calculation into RePayCalService. It holds a person scope with
 * one id set per kind of scope, the welfare types and periods to repay, and the actual payment
 * period. It also holds the reason, source and rule JSON that are written onto the record and
 * details. Every field is a plain reference set and read as given.
 */
package kd.sit.hcsi.business.declare.repay;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 补退费计算参数
 */
public class RePayCalParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 人员范围：welfarepayer / adminorg / sinsurfile */
    private String personScope;
    /**
     * resolveFileIdsByScope reads only the set named by personScope and ignores the other two.
     */
    private Set<Long> welfarepayerIds;
    private Set<Long> adminorgIds;
    private Set<Long> sinsurfileIds;
    /** 福利类型 */
    private Set<Long> welfareTypeIds;
    /** 需补缴的期间 */
    private Set<Long> repayPeriodIds;
    /** 实际缴纳期间，可为空 */
    private Long payPeriodId;
    /**
     * Copied onto the calculation record and onto every saved repay detail.
     */
    private String repayReason;
    /**
     * Written only to the record's calsource field.
     */
    private String calSource;
    /**
     * App id handed to the author filter when the files in scope are resolved.
     */
    private String checkRightAppId;
    private String pageId;
    /** 二开自定义险种属性 */
    private List<Long> insurancePropIds;
    /** 二开自定义补缴计算规则 JSON */
    private String repayCalRules;

    public String getPersonScope() {
        return personScope;
    }

    public void setPersonScope(String personScope) {
        this.personScope = personScope;
    }

    public Set<Long> getWelfarepayerIds() {
        return welfarepayerIds;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show through here.
     */
    public void setWelfarepayerIds(Set<Long> welfarepayerIds) {
        this.welfarepayerIds = welfarepayerIds;
    }

    public Set<Long> getAdminorgIds() {
        return adminorgIds;
    }

    public void setAdminorgIds(Set<Long> adminorgIds) {
        this.adminorgIds = adminorgIds;
    }

    public Set<Long> getSinsurfileIds() {
        return sinsurfileIds;
    }

    public void setSinsurfileIds(Set<Long> sinsurfileIds) {
        this.sinsurfileIds = sinsurfileIds;
    }

    public Set<Long> getWelfareTypeIds() {
        return welfareTypeIds;
    }

    public void setWelfareTypeIds(Set<Long> welfareTypeIds) {
        this.welfareTypeIds = welfareTypeIds;
    }

    /**
     * calculate walks this set for every file, so its iteration order is the order in which
     * details are saved.
     */
    public Set<Long> getRepayPeriodIds() {
        return repayPeriodIds;
    }

    public void setRepayPeriodIds(Set<Long> repayPeriodIds) {
        this.repayPeriodIds = repayPeriodIds;
    }

    /**
     * May be null; it is then written as null to payperiod on the record and on each detail.
     */
    public Long getPayPeriodId() {
        return payPeriodId;
    }

    public void setPayPeriodId(Long payPeriodId) {
        this.payPeriodId = payPeriodId;
    }

    public String getRepayReason() {
        return repayReason;
    }

    public void setRepayReason(String repayReason) {
        this.repayReason = repayReason;
    }

    public String getCalSource() {
        return calSource;
    }

    public void setCalSource(String calSource) {
        this.calSource = calSource;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }


    public void setInsurancePropIds(List<Long> insurancePropIds) {
        this.insurancePropIds = insurancePropIds;
    }

    public String getRepayCalRules() {
        return repayCalRules;
    }

    /**
     * Kept as raw JSON text and saved on the record unparsed.
     */
    public void setRepayCalRules(String repayCalRules) {
        this.repayCalRules = repayCalRules;
    }
}
