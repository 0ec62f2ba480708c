/*
 * Stand-in for the host platform (kd.bos): the current request. The current user is the bos_user
 * id in the system property sar.user, 1 when absent.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("sar.user", "1"));
    }
}
