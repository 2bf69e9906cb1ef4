// Stand-in for the host platform's metadata store: a form's design read from forms.json (its "captions": control key to caption).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /**
     * Gives back the number itself as the id; the platform looks the id up in its metadata store.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readBaseMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        JSONObject captions = Meta.form(id).getJSONObject("captions");
        if (captions != null) {
            for (Map.Entry<String, Object> e : captions.entrySet()) {
                ControlAp<?> item = new ControlAp<>();
                item.setKey(e.getKey());
                item.setName(new LocaleString(String.valueOf(e.getValue())));
                meta.getItems().add(item);
            }
        }
        return meta;
    }
}
