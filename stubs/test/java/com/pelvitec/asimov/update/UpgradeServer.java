// A stand-in for the update server (R.string.installer_upgrade_url), on loopback.
package com.pelvitec.asimov.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Answers the updater's POST of the device profile JSON: with the APK set by {@link #serve},
 * or with an empty body ("no update") when none is set. Each POSTed profile is kept, parsed.
 */
public final class UpgradeServer {

    private final HttpServer server;
    private volatile byte[] apk;
    private final List<JSONObject> profiles = new CopyOnWriteArrayList<JSONObject>();

    /** Port 0 picks a free port. */
    public UpgradeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade";
    }

    /** The APK to answer with; null answers "no update". */
    public void serve(byte[] apkBytes) {
        apk = apkBytes;
    }

    public List<JSONObject> profiles() {
        return profiles;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            if ("POST".equals(exchange.getRequestMethod())) {
                profiles.add(new JSONObject(body.toString("UTF-8")));
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] answer = apk == null ? new byte[0] : apk;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    /**
     * Makes an APK (manifest only) with the given package and version name, with the
     * build's aapt, to serve or to refuse.
     */
    public static File makeApk(String packageName, String versionName) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionName=\"" + versionName + "\"/>");
        File apk = new File(dir, "made.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed");
        }
        return apk;
    }

    /** Arguments: [port, default 7738] [apk file to serve, default none]. */
    public static void main(String[] args) throws IOException {
        UpgradeServer s = new UpgradeServer(args.length > 0 ? Integer.parseInt(args[0]) : 7738);
        if (args.length > 1) {
            s.serve(Files.readAllBytes(Paths.get(args[1])));
        }
        System.out.println("update server stand-in on " + s.url());
    }
}
