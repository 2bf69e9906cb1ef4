// Stand-in for the host platform's state of a data entity: whether it was loaded from the database, and its business-changed fields.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The names of the fields marked as changed by the user. */
    public Set<String> getBizChangedProperties() {
        return bizChanged;
    }
}
