// A stand-in for the feedback dashboard (FeedbackForm.url, path /feedback), on loopback.
package com.pelvitec.vpnui.remoteservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Takes the app's POSTed feedback JSON (the device profile, "email", the Base64 "remark" and "ts")
 * and keeps each one, with its remark decoded back to the text the user typed.
 */
public final class FeedbackServer {

    private final HttpServer server;
    private final List<JSONObject> posts = new CopyOnWriteArrayList<JSONObject>();
    private final List<String> remarks = new CopyOnWriteArrayList<String>();

    /** Port 0 picks a free port. */
    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
    }

    public List<JSONObject> posts() {
        return posts;
    }

    public List<String> remarks() {
        return remarks;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject post = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String remark = new String(Base64.getMimeDecoder().decode(post.getString("remark")), StandardCharsets.UTF_8);
            posts.add(post);
            remarks.add(remark);
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Arguments: [port, default 27015]. */
    public static void main(String[] args) throws IOException {
        FeedbackServer s = new FeedbackServer(args.length > 0 ? Integer.parseInt(args[0]) : 27015);
        System.out.println("feedback dashboard stand-in on " + s.url());
    }
}
