/*
 * Stand-in for the app's API server, which cannot be had here: a small HTTP server on a port of
 * this machine that answers from a data file (see site.properties):
 *   POST /app/api/getAppVersion  status "200" with the version data, the marker AES-encrypted as
 *                                Utility.decryptAES reads it ("400" without webSiteType and deviceType)
 *   POST /app/api/keepSession    status "200" when a JSESSIONID cookie comes with it, else "401"
 *   GET  /help                   the DoH check page with its isDoh row, Yes or No as the data says
 *   GET  any other path          the site's page, holding the marker
 * Run: java stubs/server/apiserver/ApiServer.java stubs/server/site.properties PORT
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[1]), load(args[0]));
        System.out.println("API server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static Properties load(String path) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            data.load(in);
        }
        return data;
    }

    public static HttpServer start(int port, Properties data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Properties data) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String post = exchange.getRequestMethod().equals("POST") ? path : "";
        if (post.equals("/app/api/getAppVersion")) {
            boolean valid = body.matches("(?s).*\"webSiteType\"\\s*:\\s*\"\\w+\".*")
                    && body.matches("(?s).*\"deviceType\"\\s*:\\s*\"\\w+\".*");
            send(exchange, "application/json", !valid ? "{\"status\":\"400\"}" : "{\"status\":\"200\""
                    + ",\"version\":" + quote(data.getProperty("version"))
                    + ",\"force\":" + quote(data.getProperty("force"))
                    + ",\"downloadAppUrl\":" + quote(data.getProperty("downloadAppUrl"))
                    + ",\"extra\":" + quote(encrypt(data))
                    + ",\"domains\":" + array(data.getProperty("domains"))
                    + ",\"ips\":" + array(data.getProperty("ips")) + "}");
        } else if (post.equals("/app/api/keepSession")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean session = cookie != null && cookie.matches(".*JSESSIONID=[^;\\s]+.*");
            send(exchange, "application/json", "{\"status\":\"" + (session ? "200" : "401") + "\"}");
        } else if (path.equals("/help")) {
            String doh = data.getProperty("doh").equals("on") ? "Yes" : "No";
            send(exchange, "text/html", "<html><head><title>Help</title></head><body><table><tr>"
                    + "<td>Using DNS over HTTPS (DoH)</td><td data-ref=\"isDoh\" class=\"resolved\">" + doh
                    + "</td></tr></table></body></html>");
        } else {
            send(exchange, "text/html", "<html><head><title>Site</title></head><body><div id=\"site\">"
                    + data.getProperty("marker") + "</div></body></html>");
        }
    }

    public static String encrypt(Properties data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(data.getProperty("aesKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(data.getProperty("aesIv").getBytes(StandardCharsets.UTF_8)));
        byte[] encrypted = cipher.doFinal(data.getProperty("marker").getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    private static String array(String list) {
        StringBuilder json = new StringBuilder("[");
        for (String item : list.split(",")) {
            if (item.trim().isEmpty()) continue;
            json.append(json.length() > 1 ? "," : "").append(quote(item.trim()));
        }
        return json.append("]").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
