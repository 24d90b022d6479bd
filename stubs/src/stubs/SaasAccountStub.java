// Stand-in for the SaaS account (sign-in) service, for tests and local runs: a plain stand-in answering
// POST api/app-login.php from data/accounts.json; "{provider}" there becomes the provider base URL given at start.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import stubs.StubHttp.Request;
import stubs.StubHttp.Response;

public final class SaasAccountStub {
    private static final List<String> REPLY_FIELDS = List.of("status", "message", "iptv", "expires_at", "app_config", "download_url");
    private final List<Object> accounts;
    private final String providerUrl;

    private SaasAccountStub(Path dataDir, String providerUrl) throws IOException {
        accounts = IptvProviderStub.list(IptvProviderStub.map(Json.parse(Files.readString(dataDir.resolve("accounts.json")))), "accounts");
        this.providerUrl = providerUrl.replaceFirst("/+$", "");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port); the data folder holds accounts.json. */
    public static StubHttp start(int port, Path dataDir, String providerUrl) throws IOException {
        return new StubHttp(port, new SaasAccountStub(dataDir, providerUrl)::handle);
    }

    /** Args: port, provider base URL (e.g. http://127.0.0.1:8080), [data folder, default stubs/data]. */
    public static void main(String[] args) throws Exception {
        StubHttp s = start(Integer.parseInt(args[0]), Path.of(args.length > 2 ? args[2] : "stubs/data"), args[1]);
        System.out.println("SaaS account stand-in on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private Response handle(Request r) {
        if (!r.path().endsWith("/api/app-login.php")) return Response.json(404, Json.obj("status", "not_found"));
        if (!r.method().equals("POST")) return Response.json(405, Json.obj("status", "error", "message", "POST only"));
        Object body;
        try {
            body = Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (!(body instanceof Map<?, ?> req) || !(req.get("username") instanceof String user) || !(req.get("password") instanceof String pass)) {
            return Response.json(400, Json.obj("status", "error", "message", "username and password are required"));
        }
        for (Object o : accounts) {
            Map<String, Object> a = IptvProviderStub.map(o);
            if (!a.get("username").equals(user)) continue;
            if (!a.get("password").equals(pass)) break;
            Map<String, Object> reply = Json.obj();
            for (String k : REPLY_FIELDS) if (a.containsKey(k)) reply.put(k, a.get(k));
            String json = Json.write(reply).replace("{provider}", providerUrl);
            return new Response(((Number) a.getOrDefault("http", 200L)).intValue(), "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
        }
        return Response.json(401, Json.obj("status", "bad_creds"));
    }
}
