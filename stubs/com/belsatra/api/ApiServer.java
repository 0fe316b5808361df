// Stand-in for the SDK's API server (see README): serves a data folder; its licence part always refuses.
package com.belsatra.api;

import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import graph.GraphOuterClass;

/**
 * Serves {@code sites.json}, {@code <site>-floors.json} and the floor graphs {@code <site>-<floorId>.textproto}
 * (protobuf text format, sent encoded) to requests that carry the bearer token it was started with.
 */
public final class ApiServer {

    private final HttpServer server;

    public ApiServer(File data, String token, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            File file = new File(data, path.replaceFirst("^sites$", "sites.json").replaceFirst("^sites/(\\w+)/floors$", "$1-floors.json")
                    .replaceFirst("^sites/(\\w+)/floors/(\\d+)/graph$", "$1-$2.textproto"));
            byte[] body = new byte[0];
            int code = 404;
            if (path.startsWith("license/")) {
                code = 403;
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (path.equals("token/validate")) {
                code = 200;
            } else if (path.startsWith("sites") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".textproto")) {
                    GraphOuterClass.Graph.Builder graph = GraphOuterClass.Graph.newBuilder();
                    TextFormat.merge(new String(body, StandardCharsets.UTF_8), graph);
                    body = graph.build().toByteArray();
                }
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
