// Stand-in for the notifications server and its push service: in memory, on 127.0.0.1.
package com.lanvanex.konect.server;

import android.content.*;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

import org.json.*;

public class KonectServerStandIn implements HttpHandler {

    private final Context app;
    private final HttpServer server;
    public final String url;
    public final Map<String, JSONObject> tags = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> messages = new HashMap<>();
    private int lastId;

    public KonectServerStandIn(Context app) throws IOException {
        this.app = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String send(String device, String title, String url, JSONObject extra) throws JSONException {
        String id = "m" + ++lastId;
        messages.get(device).put(id, new JSONObject().put("message_id", id).put("title", title).put("url", url)
                .put("extra", extra).put("delivered_at", System.currentTimeMillis()).put("read", false));
        app.sendBroadcast(new Intent("com.lanvanex.konect.PUSH").setPackage(app.getPackageName()).putExtra("message_id", id)
                .putExtra("title", title).putExtra("url", url).putExtra("extra", extra == null ? null : extra.toString()));
        return id;
    }

    // POST /devices; /devices/{id}: GET its messages, POST /tags {key: value}, POST /read {messageId: true}
    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Scanner request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String reply = "";
        int status = 200;
        try {
            JSONObject body = new JSONObject(request.hasNext() ? request.next() : "{}");
            if (path.length == 2) {
                String id = "d" + ++lastId;
                tags.put(id, new JSONObject());
                messages.put(id, new LinkedHashMap<String, JSONObject>());
                reply = new JSONObject().put("id", id).toString();
            } else if (path.length == 3) {
                reply = new JSONObject().put("messages", new JSONArray(messages.get(path[2]).values())).toString();
            } else if (path[3].equals("tags")) {
                String key = body.keys().next();
                tags.get(path[2]).put(key, body.get(key));
            } else {
                messages.get(path[2]).get(body.keys().next()).put("read", true);
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
