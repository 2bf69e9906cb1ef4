// Stand-in for the host platform's entity type: here just the entity name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's display name: "name" of its form metadata, else the entity name. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String displayName = host.Meta.form(name).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(displayName == null ? name : displayName);
    }
}
