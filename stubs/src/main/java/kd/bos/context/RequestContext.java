// Stand-in of the platform's RequestContext: the current user of the request.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
