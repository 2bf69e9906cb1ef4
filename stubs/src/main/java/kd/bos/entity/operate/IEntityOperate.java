// Stand-in for the host platform's entity operation: whether the list refreshes after it.
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);
}
