/*
 * Stand-in for the union backend's login check (a sign-in service that can't be had here): a small
 * in-process HTTP server on 127.0.0.1. On a POST of userid, username and logintime it answers
 * code 1 with a msg when username or logintime is empty, else code 0 with the user and a new token.
 */
package com.obvadex.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyServer {

    /** Starts the server on the given port, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String answer(Map<String, String> form) {
        try {
            String username = form.get("username");
            if (username == null || username.isEmpty() || form.get("logintime") == null
                    || form.get("logintime").isEmpty()) {
                return new JSONObject().put("code", 1).put("msg", "username and logintime are required").toString();
            }
            return new JSONObject().put("code", 0).put("userid", form.get("userid")).put("username", username)
                    .put("token", UUID.randomUUID().toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
