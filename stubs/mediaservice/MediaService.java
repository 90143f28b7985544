// Stand-in for the station's media service, which can't be had here: a small HTTP server on this
// machine that answers /service/app/json_data/json_data.php?m=<channel>&os=android from a table of
// channels. The app's addresses stay as they are; the JVM's proxy settings (http.proxyHost,
// http.proxyPort) send its requests here.
package mediaservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MediaService {
    /** The station's channels, each with its stream address. */
    public static final Map<String, String> CHANNELS = new HashMap<>();
    static {
        CHANNELS.put("looktung", "http://media-service.example/live/looktung.mp3");
        CHANNELS.put("vdocam1looktung", "http://media-service.example/live/vdocam1looktung.m3u8");
        CHANNELS.put("vdocam2looktung", "http://media-service.example/live/vdocam2looktung.m3u8");
    }

    private final HttpServer server;

    /** Starts serving the given channels on the port of this machine, any free one for 0. */
    public MediaService(int port, final Map<String, String> channels) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/app/json_data/json_data.php", exchange -> {
            String stream = channels.get(param(exchange.getRequestURI().getRawQuery(), "m"));
            String reply = stream != null
                    ? "{\"result\":\"ok\",\"stream\":\"" + stream + "\"}"
                    : "{\"result\":\"error\",\"msg\":\"Channel not found.\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
