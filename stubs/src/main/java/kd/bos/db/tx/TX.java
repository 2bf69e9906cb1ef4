// Stand-in for the host platform's transactions: hands out a handle (see TXHandle).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
