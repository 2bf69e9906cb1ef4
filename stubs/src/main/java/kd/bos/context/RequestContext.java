// Stand-in for the host platform's request context: the current user, set by the runner or a test.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    /** Makes the context the current one (a pool thread applies the context of the request that handed it work). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
