// Stand-in for the host platform's field column of a list.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private boolean hyperlink;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
