/*
 * Stand-in for the interview API server, which can't be had here: a JDK HttpsServer on
 * localhost:8443 (Constants.MapiURL.DOMAIN) whose key store, stubs/server.p12, holds a certificate
 * for localhost signed by the stand-in CA in src/main/assets. It serves what the app requests:
 *   GET  /api/interview/info?...&partSeq=P  the questions of part P from stubs/questions.tsv
 *        (part, qsst_seq, qst_time, qst_conts), as {"questions":[...]}; 404 for an unknown part.
 *   POST /api/interview/answer?user_no_enco=U&part_seq=P&qsst_seq=Q  stores the body in the upload
 *        folder and answers {"stored": file name, "size": bytes}.
 * Paths are relative to the project root. Started in-process by the tests and by AppStart.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    public static HttpsServer start(Path uploadDir) throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/interview/", exchange -> handle(exchange, uploadDir));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path uploadDir) {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/interview/info")) info(exchange, query.get("partSeq"));
            else if (path.equals("/api/interview/answer")) answer(exchange, uploadDir, query);
            else send(exchange, 404, new JSONObject().put("message", "not found").toString());
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().toString());
        } finally {
            exchange.close();
        }
    }

    private static void info(HttpExchange exchange, String part) throws Exception {
        JSONArray questions = new JSONArray();
        for (String line : Files.readAllLines(Paths.get("stubs/questions.tsv"))) {
            String[] field = line.split("\t");
            if (field[0].equals(part)) {
                questions.put(new JSONObject().put("qsst_seq", field[1]).put("qst_time", field[2]).put("qst_conts", field[3]));
            }
        }
        if (questions.length() == 0) send(exchange, 404, new JSONObject().put("message", "unknown part").toString());
        else send(exchange, 200, new JSONObject().put("questions", questions).toString());
    }

    private static void answer(HttpExchange exchange, Path uploadDir, Map<String, String> query) throws Exception {
        String user = query.get("user_no_enco"), part = query.get("part_seq"), question = query.get("qsst_seq");
        if (!exchange.getRequestMethod().equals("POST") || user == null || part == null || question == null) {
            send(exchange, 400, new JSONObject().put("message", "POST with user_no_enco, part_seq and qsst_seq").toString());
            return;
        }
        String name = (user + "_" + part + "_" + question).replaceAll("[^A-Za-z0-9._-]", "_") + ".mp4";
        Path file = uploadDir.resolve(name);
        Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 200, new JSONObject().put("stored", name).put("size", Files.size(file)).toString());
    }

    private static void send(HttpExchange exchange, int status, String json) {
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception ignored) {
        }
    }
}
