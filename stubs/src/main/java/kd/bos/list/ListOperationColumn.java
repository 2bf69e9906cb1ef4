// Stand-in for the host platform's operation column of a list.
package kd.bos.list;

public class ListOperationColumn extends ListColumn {
}
