// Stand-in for the host platform's entity type: the entity name, the entity an entry belongs to, from the form metadata its fields and display name, and the properties added at run time.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String owner;
    /** The properties added at run time. */
    protected Map<String, DynamicProperty> added = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    /** The type of an entry (or a collection field) of the entity named owner. */
    public DynamicObjectType(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        added.put(property.getName(), property);
    }

    /** The entity an entry type belongs to, or null. */
    public String getOwner() {
        return owner;
    }

    /** The fields that the form metadata lists under "fields" for this entity or entry. */
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(Meta.fields(owner == null ? name : owner, name));
    }

    public LocaleString getDisplayName() {
        String caption = Meta.form(name).getString("name");
        return new LocaleString(caption == null ? name : caption);
    }
}
