// Stand-in for the host platform's grid view of a list: its columns come from "gridColumns" of the form metadata.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListGridView extends Control {
    public void setPaginationHide(boolean hide) {
        record("paginationHide", hide);
    }

    /** Each column is [fieldKey, caption(, "combo" | "checkbox")]. */
    public List<Control> getItems() {
        // Only "combo" and "checkbox" entries get their own column class here, so a decimal field
        // comes back as a plain ListColumn, not the platform's DecimalListColumn.
        List<Control> items = new ArrayList<>();
        JSONObject grids = Meta.form(getView().getFormShowParameter().getFormId()).getJSONObject("gridColumns");
        JSONArray columns = grids == null ? null : grids.getJSONArray(getKey());
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                JSONArray spec = columns.getJSONArray(i);
                String type = spec.size() > 2 ? spec.getString(2) : "";
                ListColumn column = "combo".equals(type) ? new ComboListColumn()
                    : "checkbox".equals(type) ? new CheckBoxListColumn() : new ListColumn();
                column.setListFieldKey(spec.getString(0));
                column.setCaption(new LocaleString(spec.getString(1)));
                column.setKey(spec.getString(0));
                items.add(column);
            }
        }
        return items;
    }
}
