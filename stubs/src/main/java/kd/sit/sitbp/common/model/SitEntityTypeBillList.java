// Stand-in for the maker's list control bound to a given entity type (with properties added at run time).
package kd.sit.sitbp.common.model;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class SitEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public SitEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
