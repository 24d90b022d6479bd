// Stand-in for the Xtream-style IPTV provider, for tests and local runs. It computes every answer from
// data/provider.json (users, categories, channels, movies, series, EPG) and serves the small media files
// in media/: player_api.php with its actions, and /live|movie|series/USER/PASS/ID.EXT with Range support.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.StubHttp.Request;
import stubs.StubHttp.Response;

public final class IptvProviderStub {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Map<String, Object> data;
    private final Path dataDir;
    private final ZoneId zone;

    private IptvProviderStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        data = map(Json.parse(Files.readString(dataDir.resolve("provider.json"))));
        zone = ZoneId.of(str(data, "timezone"));
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port); the data folder holds provider.json. */
    public static StubHttp start(int port, Path dataDir) throws IOException {
        return new StubHttp(port, new IptvProviderStub(dataDir)::handle);
    }

    /** Args: [port, default 0] [data folder, default stubs/data]. */
    public static void main(String[] args) throws Exception {
        StubHttp s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("IPTV provider stand-in on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private Response handle(Request r) throws IOException {
        String[] seg = r.path().replaceFirst("^/", "").split("/");
        int n = seg.length;
        if (seg[n - 1].equals("player_api.php")) return api(r);
        if (n >= 4 && List.of("live", "movie", "series").contains(seg[n - 4])) return media(r, seg[n - 4], seg[n - 3], seg[n - 2], seg[n - 1]);
        return Response.json(404, Json.obj("error", "not found"));
    }

    // ===== player_api.php =====
    private Response api(Request r) {
        Map<String, String> q = r.query();
        Map<String, Object> u = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) {
            return Response.json(200, u == null ? Json.obj("user_info", Json.obj("auth", 0))
                : Json.obj("user_info", userInfo(u), "server_info", serverInfo(r)));
        }
        if (u == null) return Response.json(401, Json.obj("user_info", Json.obj("auth", 0)));
        if (!usable(u)) return Response.json(403, Json.obj("user_info", userInfo(u)));
        String cat = q.getOrDefault("category_id", "");
        List<Object> out = new ArrayList<>();
        switch (action) {
            case "get_live_categories": return Response.json(200, categories("live_categories"));
            case "get_vod_categories": return Response.json(200, categories("vod_categories"));
            case "get_series_categories": return Response.json(200, categories("series_categories"));
            case "get_live_streams":
                for (Object o : list(data, "live")) if (inCategory(o, cat)) out.add(live(map(o)));
                return Response.json(200, out);
            case "get_vod_streams":
                for (Object o : list(data, "vod")) if (inCategory(o, cat)) out.add(movie(map(o)));
                return Response.json(200, out);
            case "get_series":
                for (Object o : list(data, "series")) if (inCategory(o, cat)) out.add(series(map(o)));
                return Response.json(200, out);
            case "get_vod_info": return Response.json(200, vodInfo(find("vod", "stream_id", q.get("vod_id"))));
            case "get_series_info": return Response.json(200, seriesInfo(find("series", "series_id", q.get("series_id"))));
            case "get_short_epg": return Response.json(200, shortEpg(find("live", "stream_id", q.get("stream_id")), q.get("limit")));
            default: return Response.json(400, Json.obj("error", "unknown action " + action));
        }
    }

    private Map<String, Object> user(String name, String pass) {
        for (Object o : list(data, "users")) {
            Map<String, Object> u = map(o);
            if (u.get("username").equals(name) && u.get("password").equals(pass)) return u;
        }
        return null;
    }

    private static boolean usable(Map<String, Object> u) {
        Object exp = u.get("exp_date");
        return ((Number) u.get("auth")).intValue() == 1 && "active".equalsIgnoreCase(str(u, "status"))
            && (exp == null || ((Number) exp).longValue() > Instant.now().getEpochSecond());
    }

    private static Map<String, Object> userInfo(Map<String, Object> u) {
        Object exp = u.get("exp_date");
        return Json.obj("username", u.get("username"), "password", u.get("password"), "message", u.getOrDefault("message", ""),
            "auth", u.get("auth"), "status", u.get("status"), "exp_date", exp == null ? null : exp.toString(),
            "is_trial", u.get("is_trial"), "active_cons", "0", "created_at", String.valueOf(u.get("created_at")),
            "max_connections", u.get("max_connections"), "allowed_output_formats", List.of("m3u8", "ts"));
    }

    private Map<String, Object> serverInfo(Request r) {
        String host = r.headers().getOrDefault("host", "127.0.0.1");
        long now = Instant.now().getEpochSecond();
        return Json.obj("url", host.replaceFirst(":\\d+$", ""), "port", host.replaceFirst("^.*?(:|$)", ""),
            "https_port", "", "server_protocol", "http", "rtmp_port", "", "timezone", zone.getId(),
            "timestamp_now", now, "time_now", time(now));
    }

    private List<Object> categories(String key) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data, key)) out.add(Json.obj("category_id", str(map(o), "category_id"), "category_name", str(map(o), "category_name"), "parent_id", 0));
        return out;
    }

    private static boolean inCategory(Object item, String cat) { return cat.isEmpty() || cat.equals(str(map(item), "category_id")); }

    private Map<String, Object> find(String key, String idField, String id) {
        for (Object o : list(data, key)) if (String.valueOf(map(o).get(idField)).equals(id)) return map(o);
        return null;
    }

    private Map<String, Object> live(Map<String, Object> c) {
        return Json.obj("num", list(data, "live").indexOf(c) + 1, "name", c.get("name"), "stream_type", "live",
            "stream_id", c.get("stream_id"), "stream_icon", c.get("stream_icon"), "epg_channel_id", c.get("epg_channel_id"),
            "added", c.get("added"), "category_id", c.get("category_id"), "custom_sid", "", "tv_archive", 0,
            "direct_source", "", "tv_archive_duration", 0);
    }

    private Map<String, Object> movie(Map<String, Object> m) {
        return Json.obj("num", list(data, "vod").indexOf(m) + 1, "name", m.get("name"), "stream_type", "movie",
            "stream_id", m.get("stream_id"), "stream_icon", m.get("stream_icon"), "rating", m.get("rating"),
            "rating_5based", half(m.get("rating")), "added", m.get("added"), "category_id", m.get("category_id"),
            "container_extension", m.get("container_extension"), "custom_sid", "", "direct_source", "");
    }

    private Map<String, Object> vodInfo(Map<String, Object> m) {
        if (m == null) return Json.obj();
        long secs = secs(m);
        return Json.obj(
            "info", Json.obj("movie_image", m.get("stream_icon"), "name", m.get("name"), "plot", m.get("plot"),
                "genre", m.get("genre"), "releasedate", m.get("releasedate"), "duration_secs", secs, "duration", hms(secs),
                "rating", m.get("rating"), "backdrop_path", List.of()),
            "movie_data", Json.obj("stream_id", m.get("stream_id"), "name", m.get("name"), "added", m.get("added"),
                "category_id", m.get("category_id"), "container_extension", m.get("container_extension"),
                "custom_sid", "", "direct_source", ""));
    }

    private Map<String, Object> series(Map<String, Object> s) {
        return Json.obj("num", list(data, "series").indexOf(s) + 1, "name", s.get("name"), "series_id", s.get("series_id"),
            "cover", s.get("cover"), "plot", s.get("plot"), "cast", "", "director", "", "genre", s.get("genre"),
            "releaseDate", s.get("releaseDate"), "last_modified", s.get("last_modified"), "rating", s.get("rating"),
            "rating_5based", half(s.get("rating")), "backdrop_path", s.get("backdrop_path"), "youtube_trailer", "",
            "episode_run_time", String.valueOf(secs(s) / 60), "category_id", s.get("category_id"));
    }

    private Map<String, Object> seriesInfo(Map<String, Object> s) {
        if (s == null) return Json.obj();
        List<Object> seasons = new ArrayList<>();
        List<Object> flat = new ArrayList<>();
        Map<String, Object> bySeason = Json.obj();
        for (Map.Entry<String, Object> e : map(s.get("seasons")).entrySet()) {
            int season = Integer.parseInt(e.getKey());
            List<Object> eps = new ArrayList<>();
            for (Object o : (List<?>) e.getValue()) {
                Map<String, Object> ep = map(o);
                eps.add(Json.obj("id", ep.get("id"), "episode_num", eps.size() + 1, "title", ep.get("title"),
                    "container_extension", ep.get("container_extension"), "info", Json.obj("plot", s.get("plot"),
                        "duration_secs", secs(s), "duration", hms(secs(s)), "movie_image", s.get("cover")),
                    "custom_sid", "", "added", s.get("last_modified"), "season", season, "direct_source", ""));
            }
            seasons.add(Json.obj("air_date", "", "episode_count", eps.size(), "id", season, "name", "Season " + season,
                "overview", "", "season_number", season, "cover", s.get("cover"), "cover_big", s.get("cover")));
            bySeason.put(e.getKey(), eps);
            flat.addAll(eps);
        }
        Map<String, Object> info = series(s);
        info.remove("num");
        info.remove("series_id");
        return Json.obj("seasons", seasons, "info", info,
            "episodes", Boolean.TRUE.equals(s.get("episodes_as_array")) ? flat : bySeason);
    }

    /** Programmes repeat from midnight; the answer starts with the one on air now. */
    private Map<String, Object> shortEpg(Map<String, Object> channel, String limitArg) {
        List<Object> out = new ArrayList<>();
        Object programmes = channel == null ? null : map(data.get("epg")).get(str(channel, "epg_channel_id"));
        if (programmes instanceof List<?> progs && !progs.isEmpty()) {
            int limit = limitArg == null || limitArg.isBlank() ? 4 : Integer.parseInt(limitArg);
            long now = Instant.now().getEpochSecond();
            long start = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
            int k = 0;
            while (out.size() < limit) {
                List<?> p = (List<?>) progs.get(k++ % progs.size());
                long end = start + Math.max(1, ((Number) p.get(2)).longValue()) * 60;
                if (end > now) {
                    out.add(Json.obj("id", channel.get("stream_id") + "_" + start, "epg_id", "1", "title", b64(p.get(0)),
                        "lang", "en", "start", time(start), "end", time(end), "description", b64(p.get(1)),
                        "channel_id", channel.get("epg_channel_id"), "start_timestamp", String.valueOf(start),
                        "stop_timestamp", String.valueOf(end), "now_playing", start <= now ? 1 : 0, "has_archive", 0));
                }
                start = end;
            }
        }
        return Json.obj("epg_listings", out);
    }

    // ===== media =====
    private Response media(Request r, String type, String name, String pass, String file) throws IOException {
        Map<String, Object> u = user(name, pass);
        if (u == null) return text(401, "Invalid credentials");
        if (!usable(u)) return text(403, "Line not active");
        int dot = file.indexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1).toLowerCase(Locale.ROOT);
        Map<String, Object> item = type.equals("live") ? find("live", "stream_id", id)
            : type.equals("movie") ? find("vod", "stream_id", id) : episode(id);
        if (item == null) return text(404, "No such stream");
        String key = type.equals("live") ? "live" : str(item, "container_extension");
        if (Boolean.TRUE.equals(item.get("hls"))) {
            if (!ext.equals("ts")) {
                long secs = secs(item);
                String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + secs + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:"
                    + secs + ".0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
                return new Response(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            }
            key = "ts";
        }
        Object path = map(data.get("media")).get(key);
        if (path == null) return text(404, "No media for " + key);
        Path f = dataDir.resolve(path.toString());
        byte[] all = Files.readAllBytes(f);
        String ctype = switch (f.getFileName().toString().replaceFirst(".*\\.", "")) {
            case "mp4" -> "video/mp4";
            case "mkv" -> "video/x-matroska";
            case "ts" -> "video/mp2t";
            default -> "application/octet-stream";
        };
        String range = r.header("range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return new Response(200, ctype, all, "Accept-Ranges", "bytes");
        }
        int len = all.length;
        int from = m.group(1).isEmpty() ? Math.max(0, len - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
        int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(m.group(2)));
        if (from >= len || from > to) return new Response(416, ctype, new byte[0], "Content-Range", "bytes */" + len);
        byte[] part = java.util.Arrays.copyOfRange(all, from, to + 1);
        return new Response(206, ctype, part, "Accept-Ranges", "bytes", "Content-Range", "bytes " + from + "-" + to + "/" + len);
    }

    /** An episode with its series' duration, found by id in any series. */
    private Map<String, Object> episode(String id) {
        for (Object s : list(data, "series")) {
            for (Object eps : map(map(s).get("seasons")).values()) {
                for (Object ep : (List<?>) eps) {
                    if (id.equals(str(map(ep), "id"))) {
                        Map<String, Object> e = Json.obj("secs", secs(map(s)));
                        e.putAll(map(ep));
                        return e;
                    }
                }
            }
        }
        return null;
    }

    // ===== helpers =====
    private long secs(Map<String, Object> item) {
        return ((Number) item.getOrDefault("secs", data.get("media_secs"))).longValue();
    }

    private String time(long epochSeconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone).format(Instant.ofEpochSecond(epochSeconds));
    }

    private static String hms(long s) { return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    private static Object half(Object rating) { return rating == null ? 0 : Double.parseDouble(rating.toString()) / 2; }

    private static String b64(Object s) { return Base64.getEncoder().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8)); }

    private static Response text(int code, String s) {
        return new Response(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    static List<Object> list(Map<String, Object> m, String k) {
        @SuppressWarnings("unchecked") List<Object> l = (List<Object>) m.get(k);
        return l;
    }

    static String str(Map<String, Object> m, String k) { return m.get(k) == null ? "" : m.get(k).toString(); }
}
