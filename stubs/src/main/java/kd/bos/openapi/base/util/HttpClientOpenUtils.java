// Stand-in for the host platform: OpenAPI HTTP client (kd.bos.openapi.base.util); a real POST through java.net.http.
package kd.bos.openapi.base.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpClientOpenUtils {

    private static Log log = LogFactory.getLog(HttpClientOpenUtils.class);

    /** Headers the JDK client sets itself and refuses from callers. */
    private static final Set<String> CLIENT_HEADERS = new HashSet<>(
            Arrays.asList("connection", "content-length", "expect", "host", "upgrade"));

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private HttpClientOpenUtils() {
    }

    /** POSTs the body (UTF-8) with the headers and returns the response body, whatever the status. */
    public static String postjson(String url, Map<String, String> headers, String body) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        boolean contentType = false;
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() == null || h.getValue() == null
                        || CLIENT_HEADERS.contains(h.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                builder.header(h.getKey(), h.getValue());
                contentType |= "content-type".equalsIgnoreCase(h.getKey());
            }
        }
        if (!contentType) {
            builder.header("Content-Type", "application/json;charset=UTF-8");
        }
        HttpResponse<byte[]> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted: POST " + url, e);
        }
        if (response.statusCode() / 100 != 2) {
            log.warn("POST {} answered {}", url, response.statusCode());
        }
        return new String(decode(response), charset(response));
    }

    private static byte[] decode(HttpResponse<byte[]> response) throws IOException {
        String encoding = response.headers().firstValue("Content-Encoding").orElse("").trim().toLowerCase(Locale.ROOT);
        byte[] raw = response.body();
        InputStream in;
        if (encoding.equals("gzip")) {
            in = new GZIPInputStream(new ByteArrayInputStream(raw));
        } else if (encoding.equals("deflate")) {
            in = new InflaterInputStream(new ByteArrayInputStream(raw));
        } else if (encoding.isEmpty() || encoding.equals("identity")) {
            return raw;
        } else {
            throw new IOException("unsupported Content-Encoding: " + encoding);
        }
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    private static Charset charset(HttpResponse<byte[]> response) {
        String type = response.headers().firstValue("Content-Type").orElse("");
        for (String part : type.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    return Charset.forName(p.substring(8).replace("\"", "").trim());
                } catch (IllegalArgumentException e) {
                    break;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
