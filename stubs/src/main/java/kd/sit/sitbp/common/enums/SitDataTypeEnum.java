// Stand-in for the maker's SIT data types of items, by the id of the data-type record.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1010L), NUMBER(1020L), AMOUNT(1030L), DATE(1040L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
