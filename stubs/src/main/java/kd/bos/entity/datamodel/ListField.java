// Stand-in for the host platform's field of a list query (here: a summed field).
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private int summary;
    private String fieldName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
