/*
 * Stand-in for the river API server (not available here), JDK only: an HTTP server on 127.0.0.1
 * that answers get_rivers with the stations of stations.csv inside the requested box, serves the
 * overlay image that its answer names (a plain placeholder), and keeps the crash_reporting posts
 * it receives. Point the server_url setting at url().
 */
package riverserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Serves one connection at a time and closes each after its answer. */
public class RiverServer {

    private final ServerSocket socket;
    private final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());

    private RiverServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    answer(connection);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "river-server");
        accepter.setDaemon(true);
        accepter.start();
    }

    public static RiverServer start() throws IOException {
        return new RiverServer();
    }

    /** The API's base URL, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/river_api/";
    }

    /** The form fields of each crash_reporting post, in the order they came. */
    public List<Map<String, String>> crashReports() {
        return crashReports;
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void answer(Socket connection) throws IOException {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        String[] target = readLine(in).split(" ")[1].split("\\?", 2);
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);

        OutputStream out = connection.getOutputStream();
        switch (target[0]) {
            case "/river_api/get_rivers":
                send(out, "200 OK", "application/json", rivers(form(target.length > 1 ? target[1] : null)).getBytes(StandardCharsets.UTF_8));
                break;
            case "/river_api/overlay.png":
                try (InputStream image = RiverServer.class.getResourceAsStream("/overlay.png")) {
                    send(out, "200 OK", "image/png", image.readAllBytes());
                }
                break;
            case "/river_api/crash_reporting":
                crashReports.add(form(new String(body, StandardCharsets.UTF_8)));
                send(out, "200 OK", "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /**
     * {"overlay": url, "stations": {river: [{"1": station}, {"2": station}, ...]}} for the stations
     * inside the box lat1/lat2, lon1/lon2.
     */
    private String rivers(Map<String, String> q) throws IOException {
        double lat1 = Double.parseDouble(q.get("lat1")), lat2 = Double.parseDouble(q.get("lat2"));
        double lon1 = Double.parseDouble(q.get("lon1")), lon2 = Double.parseDouble(q.get("lon2"));
        Map<String, List<String>> byRiver = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RiverServer.class.getResourceAsStream("/stations.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", -1);
                double lat = Double.parseDouble(f[2]), lon = Double.parseDouble(f[3]);
                if (lat < Math.min(lat1, lat2) || lat > Math.max(lat1, lat2)
                        || lon < Math.min(lon1, lon2) || lon > Math.max(lon1, lon2)) {
                    continue;
                }
                double age = Duration.between(Instant.parse(f[4]), Instant.now()).toMillis() / 86400000.0;
                StringBuilder s = new StringBuilder("{\"type\":\"" + f[1] + "\",\"lat\":" + lat + ",\"lon\":" + lon
                        + ",\"age_in_days\":" + age + ",\"height\":" + f[5]);
                if (!f[6].isEmpty()) {
                    s.append(",\"height_nom\":").append(f[6]).append(",\"height_ovr\":").append(f[7]).append(",\"predictions\":{");
                    String[] days = f[8].split(" ");
                    for (int i = 0; i < days.length; i++) {
                        String[] dm = days[i].split(":");
                        s.append(i > 0 ? "," : "").append('"').append(dm[0]).append("\":").append(dm[1]);
                    }
                    s.append('}');
                }
                List<String> stations = byRiver.computeIfAbsent(f[0], k -> new ArrayList<>());
                stations.add("{\"" + (stations.size() + 1) + "\":" + s + "}}");
            }
        }
        StringBuilder json = new StringBuilder("{\"overlay\":\"" + url() + "overlay.png\",\"stations\":{");
        for (Map.Entry<String, List<String>> river : byRiver.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                    .append('"').append(river.getKey()).append("\":[").append(String.join(",", river.getValue())).append(']');
        }
        return json.append("}}").toString();
    }
}
