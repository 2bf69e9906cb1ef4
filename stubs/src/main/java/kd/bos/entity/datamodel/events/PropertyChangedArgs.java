// Stand-in for the host platform's property-changed event: the field and its change set.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.PropertyName;

public class PropertyChangedArgs extends EventObject {
    private final PropertyName property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, ChangeData[] changeSet) {
        super(name);
        this.property = new PropertyName(name);
        this.changeSet = changeSet;
    }

    public PropertyName getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
