// Stand-in for the host platform: the OpenAPI request of the current thread (kd.bos.openapi.service.context); the host sets it per call.
package kd.bos.openapi.service.context;

import java.util.Collections;

public class ServiceApiContext {

    private static final ThreadLocal<ApiRequest> REQUEST = new ThreadLocal<>();

    private ServiceApiContext() {
    }

    /** The request of this thread; one without headers when the host set none. */
    public static ApiRequest getRequest() {
        ApiRequest request = REQUEST.get();
        return request != null ? request : new ApiRequest(Collections.emptyMap());
    }

    public static void setRequest(ApiRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    public static void clear() {
        REQUEST.remove();
    }
}
