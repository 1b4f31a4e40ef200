/*
 * Checks NetSender against a local HTTP server that records every request body and answers with a
 * fixed text. An "ok" reply means one post with the JSON as its body, and an "error" reply makes
 * the sender try twice more.
 */
package cn.minelix.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetSenderTest {

    /**
     * Server threads add to this while the test thread reads it.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<String>();

    private String serve(final String reply) throws Exception {
        // Port 0 lets the system pick a free port, which goes into the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    /**
     * Forty rounds of idling and 25 ms sleeps give the background request and its retries about
     * one second to finish.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void postsTheJsonAndRetriesAnErrorReplyTwice() throws Exception {
        JSONObject json = new JSONObject().put("score", 12);
        new NetSender().sendToRemote(serve("ok"), json);
        settle();
        assertEquals(1, bodies.size());
        assertEquals(json.toString(), bodies.get(0));

        bodies.clear();
        NetSender sender = new NetSender();
        String url = serve("error");
        sender.sendToRemote(url, json);
        settle();
        // One send plus two retries.
        assertEquals(3, bodies.size());

        // the same sender sends again, with its own two retries
        sender.sendToRemote(url, json);
        settle();
        // Three bodies from the first send plus three from this one.
        assertEquals(6, bodies.size());
    }
}
