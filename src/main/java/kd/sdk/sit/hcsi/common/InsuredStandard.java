/*
 * Holds the display information of one insured or sum item, set once by the constructor and read
 * through getters; nothing in the class changes a field afterwards.
 * SocialInsuranceCalHelper.getColumnKey reads getType: type "2" gives column keys starting with
 * "s", and any other type gives keys starting with "i".
 */
package kd.sdk.sit.hcsi.common;

import java.io.Serializable;

/**
 * 险种项目或合计项目的显示信息：项目、名称、数据类型、长度与精度；类型 "2" 为合计项目，其余为险种项目。
 */
public class InsuredStandard implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 合计项目 */
    public static final String TYPE_SUM_ITEM = "2";
    /** 险种项目 */
    public static final String TYPE_INSURANCE_ITEM = "1";

    private Long insuredItemId;
    private String insuredItemName;
    private Long dataTypeId;
    private int dataLength;
    /**
     * Carried as given, with no range check against dataLength.
     */
    private int scale;
    private String type;

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId, int dataLength, int scale, String type) {
        this.insuredItemId = insuredItemId;
        this.insuredItemName = insuredItemName;
        this.dataTypeId = dataTypeId;
        this.dataLength = dataLength;
        this.scale = scale;
        this.type = type;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getScale() {
        return scale;
    }

    public String getType() {
        return type;
    }
}
