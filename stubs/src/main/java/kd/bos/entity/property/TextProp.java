// Stand-in for the host platform's text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private int maxLenth;

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
