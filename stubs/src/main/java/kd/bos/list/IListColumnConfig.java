// Stand-in for the host platform's list column settings.
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
