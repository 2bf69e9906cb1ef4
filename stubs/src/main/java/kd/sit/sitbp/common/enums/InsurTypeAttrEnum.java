// Small working replacement of the SIT library's insurance-type attributes: the id of each attribute and its field key.
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1010L, "paybaseofemployee"),
    PAY_BASE_OF_COMPANY(1020L, "paybaseofcompany");

    private final Long id;
    private final String key;

    InsurTypeAttrEnum(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
