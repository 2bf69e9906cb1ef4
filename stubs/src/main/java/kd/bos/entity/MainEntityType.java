// Stand-in for the host platform's main entity type: an entity type that can be cloned to add properties.
package kd.bos.entity;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType implements Cloneable {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.added = new LinkedHashMap<>(added);
        return copy;
    }
}
