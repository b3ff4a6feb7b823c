package kd.bos.context;

/**
 * Stand-in for the platform's request context: what a thread carries to make calls on behalf of
 * a request. It holds nothing here.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext requestContext) {
        current.set(requestContext);
    }
}
