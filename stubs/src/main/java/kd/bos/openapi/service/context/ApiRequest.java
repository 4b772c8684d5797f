// Stand-in for the host platform: the OpenAPI request being served (kd.bos.openapi.service.context).
package kd.bos.openapi.service.context;

import java.util.Map;
import java.util.TreeMap;

public class ApiRequest {

    private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ApiRequest(Map<String, String> requestHeaders) {
        if (requestHeaders != null) {
            this.requestHeaders.putAll(requestHeaders);
        }
    }

    /** Request headers; names are matched without regard to case, as in HTTP. */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
