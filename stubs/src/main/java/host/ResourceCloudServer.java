// Stand-in for the resource cloud (the app store that Source2AppServiceHelper and AppUpdateTask call): a loopback HTTP server that answers signed calls from the apps a caller puts in it, and sells and licenses nothing.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;

/**
 * The calls, relative to {@link #url()}:
 * <ul>
 * <li>{@code kapi/v2/kdec/kdec_rpac_resource/basic/getAppList} {peimitCode, permitGroupId, productType}
 * → {data:[app]}: the catalogue of the product type; asked for the apps of a permit (a purchase),
 * it answers none, as nothing is paid for here;</li>
 * <li>{@code .../getAllEdition} {id} → {data:[{id, processversion, modifytime, updatedesc}]};</li>
 * <li>{@code .../getEditionIpkgFileUrl} {appId, editionId} → {data:"<url>?editionId=<id>"};</li>
 * <li>{@code api/getAppToken.do} {appId, appSecret, accountId} → {status, data:{app_token}};</li>
 * <li>{@code api/login.do} {user, apptoken, accountId} → {status, data:{access_token}};</li>
 * <li>POST {@code <ipkg url>&access_token=<token>} → the package bytes.</li>
 * </ul>
 * The kapi calls must carry the headers appId (the client's number), accountId (the account served
 * here), timestamp, signatureNonce and signature, the signature being
 * {@link ApiSecurityService#signingBySha256} keyed with the client's public key over the body, the
 * timestamp, the nonce, auth type "2", third app "RPA_APP" and the client's own account id. Any
 * other call is refused (HTTP 401, status false, no data).
 */
public class ResourceCloudServer implements AutoCloseable {
    private static final String KAPI = "/kapi/v2/kdec/kdec_rpac_resource/basic/";

    private final String appId;
    private final String appSecret;
    private final String publicKey;
    private final String clientAccountId;
    private final String accountId;
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<Map<String, Object>> apps = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Map<String, Object>>> editions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, byte[]> packages = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> appTokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<>());
    private final List<String> refusals = Collections.synchronizedList(new ArrayList<>());

    /**
     * A server for one registered client: its number (appId), secret, public key and own account
     * id, and the account id it holds in the cloud.
     */
    public ResourceCloudServer(String appId, String appSecret, String publicKey, String clientAccountId, String accountId) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.publicKey = publicKey;
        this.clientAccountId = clientAccountId;
        this.accountId = accountId;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Puts an app (the getAppList fields) in the catalogue and returns its id. */
    public String putApp(Map<String, Object> app) {
        Map<String, Object> a = new LinkedHashMap<>(app);
        a.putIfAbsent("id", String.valueOf(ids.incrementAndGet()));
        String id = a.get("id").toString();
        a.put("id", id);
        synchronized (apps) {
            apps.removeIf(old -> id.equals(old.get("id")));
            apps.add(a);
        }
        editions.putIfAbsent(id, Collections.synchronizedList(new ArrayList<>()));
        return id;
    }

    /** Adds an edition of an app with its package and returns the edition id. */
    public String putEdition(String appId, String version, String modifyTime, String updateDesc, byte[] ipkg) {
        Map<String, Object> e = new LinkedHashMap<>();
        String id = String.valueOf(ids.incrementAndGet());
        e.put("id", id);
        e.put("processversion", version);
        e.put("modifytime", modifyTime);
        e.put("updatedesc", updateDesc);
        editions.computeIfAbsent(appId, k -> Collections.synchronizedList(new ArrayList<>())).add(e);
        packages.put(id, ipkg);
        return id;
    }

    /** Why each refused call was refused, in order. */
    public List<String> refusals() {
        return new ArrayList<>(refusals);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ the calls

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            if (path.startsWith(KAPI)) {
                String refusal = checkSignature(ex.getRequestHeaders(), body);
                if (refusal != null) {
                    refuse(ex, refusal);
                    return;
                }
                JSONObject req = JSON.parseObject(body);
                switch (path.substring(KAPI.length())) {
                    case "getAppList":
                        answer(ex, data(appList(req)));
                        return;
                    case "getAllEdition":
                        answer(ex, data(new ArrayList<>(editions.getOrDefault(req.getString("id"), Collections.emptyList()))));
                        return;
                    case "getEditionIpkgFileUrl":
                        String editionId = req.getString("editionId");
                        answer(ex, data(packages.containsKey(editionId) ? url() + "ipkg/" + editionId + ".ipkg?editionId=" + editionId : ""));
                        return;
                    default:
                        refuse(ex, "no such call " + path);
                        return;
                }
            }
            if ("/api/getAppToken.do".equals(path)) {
                JSONObject req = JSON.parseObject(body);
                if (!appId.equals(req.getString("appId")) || !appSecret.equals(req.getString("appSecret"))
                        || !accountId.equals(req.getString("accountId"))) {
                    refuse(ex, "app token: unknown client");
                    return;
                }
                String token = UUID.randomUUID().toString();
                appTokens.add(token);
                answer(ex, data(Map.of("app_token", token)));
                return;
            }
            if ("/api/login.do".equals(path)) {
                JSONObject req = JSON.parseObject(body);
                if (!appTokens.remove(req.getString("apptoken")) || !appId.equals(req.getString("user"))
                        || !accountId.equals(req.getString("accountId"))) {
                    refuse(ex, "login: bad app token");
                    return;
                }
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                answer(ex, data(Map.of("access_token", token)));
                return;
            }
            if (path.startsWith("/ipkg/")) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                byte[] ipkg = packages.get(query.get("editionId"));
                if (!"POST".equals(ex.getRequestMethod()) || !accessTokens.contains(query.get("access_token")) || ipkg == null) {
                    refuse(ex, "download: no access token or no package");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(ex, 200, ipkg);
                return;
            }
            refuse(ex, "no such call " + path);
        } finally {
            ex.close();
        }
    }

    /** The catalogue for a product type; a question about a permit's apps gets none (nothing is paid). */
    private List<Map<String, Object>> appList(JSONObject req) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!isBlank(req.getString("peimitCode")) || !isBlank(req.getString("permitGroupId"))) {
            return out;
        }
        String productType = req.getString("productType");
        synchronized (apps) {
            for (Map<String, Object> a : apps) {
                Object type = a.get("producttype");
                if (type == null || isBlank(productType) || productType.equals(type.toString())) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    private String checkSignature(Headers h, String body) {
        if (!appId.equals(h.getFirst("appId"))) {
            return "unknown appId " + h.getFirst("appId");
        }
        if (!accountId.equals(h.getFirst("accountId"))) {
            return "unknown accountId " + h.getFirst("accountId");
        }
        SignInfoDto info = new SignInfoDto();
        info.setContent(body);
        info.setDateTime(h.getFirst("timestamp"));
        info.setSignatureNonce(h.getFirst("signatureNonce"));
        info.setAuthType("2");
        info.setThirdAppNumber("RPA_APP");
        info.setAccountId(clientAccountId);
        String expected = new ApiSecurityService().signingBySha256(publicKey, info);
        return expected.equals(h.getFirst("signature")) ? null : "bad signature";
    }

    private static Map<String, Object> data(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", true);
        m.put("data", data);
        return m;
    }

    private void refuse(HttpExchange ex, String why) throws IOException {
        refusals.add(why);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", false);
        m.put("message", why);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, 401, JSON.toJSONString(m).getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, Object json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, 200, JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    out.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
