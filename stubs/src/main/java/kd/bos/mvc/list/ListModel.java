// Stand-in for the host platform's model of a list: the number of rows it holds.
package kd.bos.mvc.list;

public class ListModel {
    private final int realCount;

    public ListModel(int realCount) {
        this.realCount = realCount;
    }

    public int getRealCount() {
        return realCount;
    }
}
