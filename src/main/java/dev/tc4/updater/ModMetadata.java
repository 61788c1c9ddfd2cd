package dev.tc4.updater;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** What a jar declares to the mod loader, read from its mods.toml, jar-in-jar list and services. */
public record ModMetadata(Path file, Map<String, String> mods, Map<String, String> embeddedMods,
                          List<Dependency> dependencies, boolean earlyService) {
    private static final String TOML = "META-INF/mods.toml";
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public record Dependency(String owner, String modid, boolean mandatory, String range, String side) {
    }

    private record Cached(long size, long modified, Map<String, String> mods, Map<String, String> embeddedMods,
                          List<Dependency> dependencies, boolean earlyService) {
    }

    /** Plain library jars have no mods; an unreadable zip or malformed metadata is an IOException. */
    public static ModMetadata read(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Map<String, String> mods = new LinkedHashMap<>();
            Map<String, String> embedded = new LinkedHashMap<>();
            List<Dependency> dependencies = new ArrayList<>();
            Config toml = readMods(bytes(zip, TOML), bytes(zip, MANIFEST), mods);
            Config all = toml == null ? null : toml.get("dependencies");
            if (all != null) {
                for (Config.Entry entry : all.entrySet()) {
                    for (Config dep : entry.<List<Config>>getValue()) {
                        dependencies.add(new Dependency(entry.getKey(), dep.get("modId"), dep.getOrElse("mandatory", false),
                                dep.getOrElse("versionRange", ""), dep.getOrElse("side", "BOTH")));
                    }
                }
            }
            byte[] jarjar = bytes(zip, "META-INF/jarjar/metadata.json");
            if (jarjar != null) {
                for (JsonElement inner : JsonParser.parseString(new String(jarjar, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("jars")) {
                    Map<String, byte[]> files = new HashMap<>();
                    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(
                            bytes(zip, inner.getAsJsonObject().get("path").getAsString())))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            if (entry.getName().equals(TOML) || entry.getName().equals(MANIFEST)) {
                                files.put(entry.getName(), in.readAllBytes());
                            }
                        }
                    }
                    readMods(files.get(TOML), files.get(MANIFEST), embedded);
                }
            }
            return new ModMetadata(jar, mods, embedded, dependencies,
                    zip.getEntry("META-INF/services/cpw.mods.modlauncher.api.ITransformationService") != null);
        } catch (RuntimeException error) {
            throw new IOException("Invalid mod metadata in " + jar + ": " + error.getMessage(), error);
        }
    }

    /** A jar declaring a managed id is always read again; the rewritten cache lists only the jars found now. */
    public static List<ModMetadata> scanDirectory(Path dir, Set<String> managed, Path cacheFile) throws IOException {
        Map<String, Cached> cache = null;
        try {
            cache = GSON.fromJson(Files.readString(cacheFile), new TypeToken<Map<String, Cached>>() { }.getType());
        } catch (IOException | RuntimeException ignored) {
        }
        if (cache == null) {
            cache = Map.of();
        }
        List<Path> jars;
        try (Stream<Path> list = Files.list(dir)) {
            jars = list.filter(file -> file.getFileName().toString().endsWith(".jar")
                    && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
        }
        List<ModMetadata> result = new ArrayList<>();
        Map<String, Cached> written = new LinkedHashMap<>();
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            BasicFileAttributes attributes = Files.readAttributes(jar, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            long modified = attributes.lastModifiedTime().toMillis();
            Cached cached = cache.get(name);
            ModMetadata metadata;
            if (cached != null && cached.size == attributes.size() && cached.modified == modified
                    && cached.mods != null && cached.embeddedMods != null && cached.dependencies != null
                    && Collections.disjoint(cached.mods.keySet(), managed)) {
                metadata = new ModMetadata(dir.resolve(name), cached.mods, cached.embeddedMods,
                        cached.dependencies, cached.earlyService);
            } else {
                metadata = read(dir.resolve(name));
            }
            result.add(metadata);
            written.put(name, new Cached(attributes.size(), modified, metadata.mods, metadata.embeddedMods,
                    metadata.dependencies, metadata.earlyService));
        }
        FilesSupport.writeAtomic(cacheFile, GSON.toJson(written).getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /** Puts the [[mods]] entries into target; returns the parsed toml, or null when the jar has none. */
    private static Config readMods(byte[] toml, byte[] manifest, Map<String, String> target) throws IOException {
        if (toml == null) {
            return null;
        }
        Config config = new TomlParser().parse(new String(toml, StandardCharsets.UTF_8));
        String jarVersion = manifest == null ? null
                : new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes().getValue("Implementation-Version");
        List<Config> mods = config.getOrElse("mods", List.of());
        for (Config mod : mods) {
            String version = mod.get("version");
            target.put(mod.get("modId"), "${file.jarVersion}".equals(version) ? jarVersion : version);
        }
        return config;
    }

    private static byte[] bytes(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }
}
