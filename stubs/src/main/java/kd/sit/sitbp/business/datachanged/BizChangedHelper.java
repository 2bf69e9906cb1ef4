// Stand-in for the maker's SIT helper of business-change marks: adds or removes fields in the data entity's changed set.
package kd.sit.sitbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE
    }

    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> fields, OperateEnum operate) {
        if (operate == OperateEnum.ADD) {
            dataEntity.getDataEntityState().getBizChangedProperties().addAll(fields);
        } else {
            dataEntity.getDataEntityState().getBizChangedProperties().removeAll(fields);
        }
    }
}
