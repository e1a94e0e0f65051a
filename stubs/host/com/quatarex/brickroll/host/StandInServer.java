package com.quatarex.brickroll.host;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Batch webservice, an outside ad and offer service that cannot be had here: a
 * small HTTP server on the port of the manifest's com.batch.android.webservice_url setting, serving
 * from the data files beside it (stubs/host/data).
 * <ul>
 * <li>POST /start: the offers of offers.json, the first time an install id asks, none after;</li>
 * <li>POST /placements: placements.json (placements, ads and modules);</li>
 * <li>GET /res/NAME: the resource bundle res/NAME;</li>
 * <li>POST /events: recorded, like every POST body, for {@link #received(String)}.</li>
 * </ul>
 */
public final class StandInServer {

    private static final File DATA = new File("stubs/host/data");

    private static final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private StandInServer() {}

    public static synchronized void start(Context context) throws Exception {
        if (server != null) {
            return;
        }
        String url = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.batch.android.webservice_url");
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(url).getPort()), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bodies POSTed to path ("start", "placements", "events") so far. */
    public static List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject body : received) {
            if (path.equals(body.optString("path"))) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] answer;
        int status = 200;
        try {
            if (path.startsWith("res/")) {
                answer = Files.readAllBytes(new File(DATA, path).toPath());
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.add(body.put("path", path));
                String json;
                if (path.equals("start")) {
                    boolean first = redeemed.add(body.optString("installId"));
                    json = new JSONObject().put("offers", first ? new JSONArray(read("offers.json")) : new JSONArray()).toString();
                } else if (path.equals("placements")) {
                    json = read("placements.json");
                } else if (path.equals("events")) {
                    json = "{}";
                } else {
                    throw new IOException("Unknown call " + path);
                }
                answer = json.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }
}
