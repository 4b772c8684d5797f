// Stand-in for the host platform: the request a web API plug-in gets (kd.bos.entity.api); the host fills it per call.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WebApiContext {

    private String requestURL;
    private Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, Object> data = new HashMap<>();
    private Map<String, Object> queryString = new HashMap<>();

    public WebApiContext() {
    }

    public WebApiContext(String requestURL, Map<String, String> requestHeaders, Map<String, Object> data,
            Map<String, Object> queryString) {
        setRequestURL(requestURL);
        setRequestHeaders(requestHeaders);
        setData(data);
        setQueryString(queryString);
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    /** Request headers; names are matched without regard to case, as in HTTP. */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (requestHeaders != null) {
            this.requestHeaders.putAll(requestHeaders);
        }
    }

    /** The JSON body as a map. */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data == null ? new HashMap<>() : data;
    }

    public Map<String, Object> getQueryString() {
        return queryString;
    }

    public void setQueryString(Map<String, Object> queryString) {
        this.queryString = queryString == null ? new HashMap<>() : queryString;
    }
}
