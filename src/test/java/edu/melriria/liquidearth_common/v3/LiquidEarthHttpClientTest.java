/*
 * Exercises LiquidEarthHttpClient against a RiverServer for realistic get and post calls, and
 * against answerOnce, a one-shot socket server that returns hand-written headers. The hand-written
 * answers show that get returns a String for text types, a Bitmap for images and null for other
 * types, that it keeps the csrf_cookie value as the session id, and that error statuses and
 * unreachable hosts throw LiquidEarthException.
 */
package edu.melriria.liquidearth_common.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import riverserver.RiverServer;

@RunWith(RobolectricTestRunner.class)
public class LiquidEarthHttpClientTest {

    /**
     * Passes only when get throws LiquidEarthException; any other exception propagates and fails
     * the test.
     */
    private static void assertFails(LiquidEarthHttpClient client, String url) {
        try {
            client.get(url);
            fail("no LiquidEarthException for " + url);
        } catch (LiquidEarthException expected) {
        }
    }

    @Test
    public void getAndPostAgainstTheRiverServer() throws Exception {
        RiverServer server = RiverServer.start();
        LiquidEarthHttpClient client = new LiquidEarthHttpClient();

        Bitmap overlay = (Bitmap) client.get(server.url() + "overlay.png");
        assertEquals(64, overlay.getWidth());
        String rivers = (String) client.get(server.url() + "get_rivers?lat1=24&lat2=25&lon1=89&lon2=90");
        // Stations sit under their river name, each wrapped in an array element keyed "1".
        assertTrue(rivers.contains("\"jamuna\":[{\"1\":{\"type\":\"in-situ\""));
        ArrayList<NameValuePair> form = new ArrayList<>(Arrays.asList(new BasicNameValuePair("stacktrace", "a b&c")));
        assertEquals("{\"status\":\"ok\"}", client.post(server.url() + "crash_reporting", form));
        // The server receives the form value decoded, with its space and ampersand intact.
        assertEquals("a b&c", server.crashReports().get(0).get("stacktrace"));

        assertFails(client, server.url() + "get_lakes");
        server.stop();
        // Once the server is stopped, the unreachable URL must also surface as
        // LiquidEarthException.
        assertFails(client, server.url() + "get_rivers");
    }

    /** Answers one request with the given header lines and body, and returns its URL. */
    private static String answerOnce(String headers, byte[] body) throws Exception {
        // Port 0 picks a free port; binding to loopback with a backlog of 1 fits one local
        // request.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // try-with-resources closes both sockets after one connection, so each URL answers
            // exactly once.
            try (ServerSocket s = socket; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                // Reads and discards the request up to the blank line that ends its headers before
                // replying.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = c.getOutputStream();
                // Content-Length and Connection: close tell the client where the body ends.
                out.write((headers + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private static Object get(LiquidEarthHttpClient client, String contentTypeHeader) throws Exception {
        return client.get(answerOnce("HTTP/1.1 200 OK\r\n" + contentTypeHeader, "<a>1</a>".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void theContentTypeHeaderChoosesTheResult() throws Exception {
        LiquidEarthHttpClient client = new LiquidEarthHttpClient();
        assertEquals("<a>1</a>", get(client, "Content-Type: text/plain"));
        assertEquals("<a>1</a>", get(client, "Content-Type: text/html"));
        assertEquals("<a>1</a>", get(client, "Content-Type: text/xml"));
        // A non-text, non-image type yields null even though the body is the same.
        assertNull(get(client, "Content-Type: application/octet-stream"));
        // Parameters after the semicolon and the case of the header name do not change the result.
        assertEquals("<a>1</a>", get(client, "Content-Type: text/xml; charset=utf-8"));
        assertEquals("<a>1</a>", get(client, "content-type: text/xml"));

        // No cookie has been seen yet, so the session id is empty.
        assertEquals("", client.getSessionId());
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // The value of csrf_cookie is kept as the session id, and the GIF body decodes to a
        // 3-pixel-wide Bitmap.
        Bitmap image = (Bitmap) client.get(answerOnce("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nSet-Cookie: csrf_cookie=k3y; Path=/", gif.toByteArray()));
        assertEquals(3, image.getWidth());
        assertEquals("k3y", client.getSessionId());

        try {
            // A 500 status throws even though the Content-Type is text.
            client.get(answerOnce("HTTP/1.1 500 Server Error\r\nContent-Type: text/plain", new byte[0]));
            fail("no LiquidEarthException for a 500");
        } catch (LiquidEarthException expected) {
        }
    }
}
