package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the ad's reward server: HTTP on 127.0.0.1 at a free port, with /load (the reward
 * JSON's loadUrl) and /link (its url). A body is plain JSON, or edata=<URL-encoded Base64 of the
 * JSON under AES/CBC/PKCS5Padding> with the server's key and iv. It answers ret 0 for a known
 * adpid, else ret -1 with a msg; /link adds data.openlink, a WeChat link built from the posted
 * path and ext. Any other path answers 404.
 */
public class RewardServer implements Closeable {
    private final HttpServer server;
    private final String key;
    private final String iv;
    private final List<String> adpids;
    public volatile String lastBody;
    public volatile JSONObject lastRequest;
    public volatile JSONObject lastReply;

    public RewardServer(String key, String iv, String... adpids) throws IOException {
        this.key = key;
        this.iv = iv;
        this.adpids = Arrays.asList(adpids);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/load", exchange -> answer(exchange, false));
        server.createContext("/link", exchange -> answer(exchange, true));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange exchange, boolean link) throws IOException {
        byte[] out;
        try {
            lastBody = read(exchange.getRequestBody());
            JSONObject request = new JSONObject(decode(lastBody));
            JSONObject reply = new JSONObject();
            if (adpids.contains(request.optString("adpid"))) {
                reply.put("ret", 0);
                if (link) {
                    reply.put("data", new JSONObject().put("openlink", "weixin://dl/business/?path="
                            + URLEncoder.encode(request.getString("path"), "UTF-8")
                            + "&query=" + URLEncoder.encode(request.getString("ext"), "UTF-8")));
                }
            } else {
                reply.put("ret", -1).put("msg", "unknown adpid");
            }
            lastRequest = request;
            lastReply = reply;
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
        } catch (Exception e) {
            out = new byte[0];
            exchange.sendResponseHeaders(400, -1);
        }
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private String decode(String body) throws Exception {
        if (!body.startsWith("edata=")) {
            return body;
        }
        byte[] data = Base64.getDecoder().decode(URLDecoder.decode(body.substring("edata=".length()), "UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
