// Stand-in for the host platform's checkbox column of a list.
package kd.bos.list;

public class CheckBoxListColumn extends ListColumn {
}
