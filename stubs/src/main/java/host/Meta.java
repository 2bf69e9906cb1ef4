// Part of the host stand-in: reads the form metadata resource forms.json (plugins, list entity, columns, controls, references).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Meta {
    private static JSONObject forms;

    private Meta() {
    }

    public static synchronized JSONObject form(String formId) {
        if (forms == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("forms.json")) {
                forms = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject form = forms.getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    /** The entity that a reference field of an entity points to, or null. */
    public static String ref(String entity, String field) {
        JSONObject refs = form(entity).getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    public static List<String> strings(String formId, String key) {
        List<String> list = form(formId).getJSONArray(key) == null ? new ArrayList<>()
            : form(formId).getJSONArray(key).toJavaList(String.class);
        return list;
    }

    /** The field names that a form lists under "fields" for itself or one of its entries. */
    public static List<String> fields(String formId, String entity) {
        JSONObject fields = form(formId).getJSONObject("fields");
        return fields == null || fields.getJSONArray(entity) == null ? new ArrayList<>()
            : fields.getJSONArray(entity).toJavaList(String.class);
    }
}
