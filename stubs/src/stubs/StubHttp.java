// Tiny HTTP/1.1 server under the stand-in servers in stubs/ (for tests and local runs), bound to
// 127.0.0.1. It reads requests itself because the JDK's com.sun.net.httpserver answers 404 to a
// path such as "//player_api.php" before any handler runs; here doubled slashes read as one.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class StubHttp implements AutoCloseable {
    record Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    record Response(int code, String type, byte[] body, String... headers) {
        static Response json(int code, Object value) {
            return new Response(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler { Response handle(Request r) throws Exception; }

    private final ServerSocket socket;

    StubHttp(int port, Handler handler) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    daemon(() -> serve(c, handler));
                } catch (IOException e) {
                    if (socket.isClosed()) return;
                }
            }
        });
    }

    public int port() { return socket.getLocalPort(); }

    @Override
    public void close() throws IOException { socket.close(); }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket c, Handler handler) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int k = h.indexOf(':');
                if (k > 0) headers.put(h.substring(0, k).trim().toLowerCase(Locale.ROOT), h.substring(k + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = line[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int q = target.indexOf('?');
            String path = decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B")).replaceAll("/{2,}", "/");
            Map<String, String> query = new LinkedHashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    if (!pair.isEmpty()) query.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
                }
            }
            Response r;
            try {
                r = handler.handle(new Request(line[0], path, query, headers, body));
            } catch (Exception e) {
                r = Response.json(500, Json.obj("error", String.valueOf(e)));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code() + " " + reason(r.code()) + "\r\n");
            head.append("Content-Type: ").append(r.type()).append("\r\nContent-Length: ").append(r.body().length).append("\r\n");
            for (int k = 0; k + 1 < r.headers().length; k += 2) head.append(r.headers()[k]).append(": ").append(r.headers()[k + 1]).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!line[0].equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // A client that hangs up early (a player probing a stream) ends only its own connection.
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) break;
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int code) {
        return switch (code) {
            case 200 -> "OK";
            case 206 -> "Partial Content";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 416 -> "Range Not Satisfiable";
            case 429 -> "Too Many Requests";
            case 503 -> "Service Unavailable";
            default -> "Status";
        };
    }
}
