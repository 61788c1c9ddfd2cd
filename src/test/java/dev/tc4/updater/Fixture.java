/*
 * Test support that builds game/mods and site/files under a given folder and serves site/ over
 * loopback HTTP on a free port. It points the thaumcraftupdater.releases system property at that
 * server. Helpers write jars with a mods.toml, publish releases into catalog/default.json, write
 * the updater config, and run UpdateEngine with a ReleaseApi, collecting its log lines so tests
 * can search them.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A game folder, small mod jars, and a loopback release server over a folder (like python's http.server). */
public final class Fixture implements AutoCloseable {
    public final Path game;
    public final Path mods;
    public final Path site;
    public final List<String> log = new ArrayList<>();
    /**
     * Keeps insertion order. Each publish() rewrites the whole catalog with every series added so
     * far.
     */
    public final Map<String, Map<String, Object>> series = new LinkedHashMap<>();
    private final HttpServer server;

    public Fixture(Path dir) throws IOException {
        game = dir.resolve("game");
        mods = Files.createDirectories(game.resolve("mods"));
        site = Files.createDirectories(dir.resolve("site/files"));
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // normalize() plus the startsWith check keep requests inside site/: a path such as
            // "/../game/x" normalizes outside it and gets a 404.
            Path file = dir.resolve("site" + exchange.getRequestURI().getPath()).normalize();
            byte[] body = file.startsWith(dir.resolve("site")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // The property is global to the JVM, so each new Fixture replaces the previous server
        // address.
        System.setProperty("thaumcraftupdater.releases", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** mods.toml declaring one mod, plus optional extra toml lines (such as dependencies). */
    public static String toml(String modid, String version, String... extra) {
        // For example, toml("a", "1.0") declares modId="a" and version="1.0", followed by any
        // extra lines.
        return "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\n[[mods]]\nmodId=\"" + modid + "\"\nversion=\"" + version
                + "\"\n" + String.join("\n", extra) + "\n";
    }

    /** Writes a jar holding the given entries (name, then text or bytes), with mods.toml first. */
    public static Path jar(Path file, String modsToml, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            zip.write(modsToml.getBytes(StandardCharsets.UTF_8));
            // entries alternate name and content. byte[] content is written as is, and anything
            // else through toString() as UTF-8.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof byte[] data ? data : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Creates the parent folder, so jars can be written straight into site/files or mods.
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes.toByteArray());
    }

    public Path mod(String modid, String version) throws IOException {
        return jar(mods.resolve(modid + "-" + version + ".jar"), toml(modid, version));
    }

    /** Publishes a jar under files/ and returns its catalog release. */
    public Map<String, Object> release(String modid, String version, String... extraToml) throws IOException {
        String filename = modid + "-" + version + ".jar";
        Path file = jar(site.resolve(filename), toml(modid, version, extraToml));
        // Map.of is immutable, so it is copied into a HashMap to allow the put below. The URL is a
        // relative path that leads from catalog/ up to files/ on the server.
        Map<String, Object> release = new HashMap<>(Map.of("modid", modid, "version", version, "filename", filename,
                "sha256", FilesSupport.sha256(file), "urls", List.of("../files/" + filename)));
        release.put("thirdParty", false);
        return release;
    }

    /** Adds a series to the default catalog and writes it. */
    public void publish(String modid, Map<String, Object> stable, Map<String, Object> testing) {
        Map<String, Object> channels = new HashMap<>();
        // A HashMap, because stable or testing may be null and Map.of rejects nulls.
        channels.put("name", modid);
        channels.put("stable", stable);
        channels.put("testing", testing);
        series.put(modid, channels);
        write("site/catalog/default.json", Map.of("series", series));
    }

    public void config(String json) {
        write("game/config/thaumcraftupdater.json", json);
    }

    public void write(String path, Object content) {
        try {
            // Paths are relative to the folder above game, so both "site/..." and "game/..." work.
            Path file = game.getParent().resolve(path);
            Files.createDirectories(file.getParent());
            // Strings are written as they are; any other object is written as Gson JSON.
            Files.writeString(file, content instanceof String text ? text : new Gson().toJson(content));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public UpdateEngine.Result run(UpdateEngine.Window window, String side) {
        // Always runs with game version 1.20.1 and loader 47.4.0 on the given side, and adds every
        // log message to log.
        return new UpdateEngine(new ReleaseApi(), log::add, window)
                .run(game, new UpdateEngine.Context("1.20.1", "47.4.0", side));
    }

    public boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    public List<String> jars() throws IOException {
        try (var files = Files.list(mods)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Override
    public void close() {
        // Stops the server with no grace period.
        server.stop(0);
    }
}
