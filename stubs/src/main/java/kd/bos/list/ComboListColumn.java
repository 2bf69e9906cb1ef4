// Stand-in for the host platform's combo (drop-down) column of a list.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
}
