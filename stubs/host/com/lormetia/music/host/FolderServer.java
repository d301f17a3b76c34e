// Stands in for the remote server of pinned folders that RemoteFolderClient asks
// (http://api.music-service.example/music-folder), which can't be had here: on loopback, an ephemeral
// port. GET /music-folder answers the folder list as JSON with the header MUSIC-VERSION; a request
// that sends the current version gets "[]" (unchanged). GET /icons/NAME answers the icon file.
// The list is stubs/sample/folders.json: each entry's author is a folder path under the external
// storage, made absolute here with the storage folder that Host.install names ("music.storage.root");
// genre is the icon's file name in stubs/sample/icons, answered as its URL here; uri gets its MD5.
package com.lormetia.music.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FolderServer {

    public static final File SAMPLE = new File("stubs/sample");

    private final HttpServer server;
    private final File sample;
    private final String version;

    private FolderServer(File sample) throws IOException {
        this.sample = sample;
        this.version = md5(Files.readAllBytes(new File(sample, "folders.json").toPath())).substring(0, 8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/music-folder", this::list);
        server.createContext("/icons/", this::icon);
        server.start();
    }

    /** Starts the server on the sample data and points the client at it (system property "music.folder.url"). */
    public static FolderServer start() throws IOException {
        return start(SAMPLE);
    }

    public static FolderServer start(File sample) throws IOException {
        FolderServer folderServer = new FolderServer(sample);
        System.setProperty("music.folder.url", folderServer.url());
        return folderServer;
    }

    public String url() {
        return base() + "/music-folder";
    }

    /** The version that the list is answered with. */
    public String version() {
        return version;
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void list(HttpExchange exchange) throws IOException {
        String body;
        if (version.equals(exchange.getRequestHeaders().getFirst("MUSIC-VERSION"))) {
            body = "[]";
        } else {
            String root = System.getProperty("music.storage.root", "");
            JsonArray entries = new Gson().fromJson(
                    new String(Files.readAllBytes(new File(sample, "folders.json").toPath()), StandardCharsets.UTF_8),
                    JsonArray.class);
            for (JsonElement element : entries) {
                JsonObject entry = element.getAsJsonObject();
                entry.addProperty("author", new File(root, entry.get("author").getAsString()).getAbsolutePath());
                String icon = entry.get("genre").getAsString();
                entry.addProperty("uri", md5(Files.readAllBytes(new File(sample, "icons/" + icon).toPath())));
                entry.addProperty("genre", base() + "/icons/" + icon);
            }
            body = entries.toString();
        }
        exchange.getResponseHeaders().set("MUSIC-VERSION", version);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(sample, "icons/" + path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
