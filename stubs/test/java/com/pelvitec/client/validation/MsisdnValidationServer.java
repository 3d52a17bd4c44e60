// Stand-in for the operator's MSISDN validation HTTP server (R.string.general_msisdn_validation_url), on loopback.
package com.pelvitec.client.validation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers MsisdnValidator's GET {url}{urlencoded token} with "{msisdn} ErrorCode:0": the MSISDN
 * from the "msisdn" header when the client sends one, else the number given at start. A request
 * without a token is answered with "ErrorCode:1". The tokens received are kept for inspection.
 */
public final class MsisdnValidationServer {

    public static final String PATH = "/validate";

    private final HttpServer server;
    private final String defaultMsisdn;
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());

    public MsisdnValidationServer(int port, String defaultMsisdn) throws IOException {
        this.defaultMsisdn = defaultMsisdn;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> getTokens() {
        return tokens;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String token = URLDecoder.decode(rawPath.substring(PATH.length()), "UTF-8");
        String body;
        if (token.length() == 0) {
            body = "ErrorCode:1\nMissing token";
        } else {
            tokens.add(token);
            String msisdn = exchange.getRequestHeaders().getFirst("msisdn");
            if (msisdn == null || msisdn.trim().length() == 0) {
                msisdn = defaultMsisdn;
            }
            body = msisdn.trim() + " ErrorCode:0";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * Arguments: [port, default 7737] [msisdn, default 15550100].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7737;
        String msisdn = args.length > 1 ? args[1] : "15550100";
        new MsisdnValidationServer(port, msisdn).start();
        System.out.println("MSISDN validation stand-in on http://127.0.0.1:" + port + PATH);
    }
}
