// Stand-in for the host platform's transaction handle: the store has no transactions, the handle only remembers a rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
    }
}
