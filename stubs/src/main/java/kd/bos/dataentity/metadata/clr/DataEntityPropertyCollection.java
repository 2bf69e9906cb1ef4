// Stand-in for the host platform's property collection of an entity type: the field names that the form metadata lists.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

public class DataEntityPropertyCollection extends ArrayList<String> {
    public DataEntityPropertyCollection(Collection<String> names) {
        super(names);
    }

    public boolean containsKey(String name) {
        return contains(name);
    }
}
