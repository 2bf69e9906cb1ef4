// Stand-in for the host platform's entity metadata cache: the entity type named in forms.json (its display name under "name").
package kd.bos.entity;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        String name = Meta.form(entity).getString("name");
        return new MainEntityType(entity, new LocaleString(name == null ? entity : name));
    }

    public static MainEntityType getDataEntityTypeNoCache(String entity) {
        return getDataEntityType(entity);
    }
}
