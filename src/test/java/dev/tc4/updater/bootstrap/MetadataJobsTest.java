/*
 * Tests how metadata read from jars steers updates. It covers dependency ranges declared by other
 * installed jars, jars that hold several mods or an early service, downloads whose contents
 * disagree with the catalog entry, and the scan of embedded jar-in-jar mods together with its
 * cache file. Every test starts with ma 1.0 installed. run() clears the log first, so each check
 * sees only the lines from that SERVER run with an empty console.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.updater.Fixture;
import dev.tc4.updater.ModMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MetadataJobsTest {
    @TempDir
    Path dir;
    Fixture f;

    @BeforeEach
    void setUp() throws Exception {
        f = new Fixture(dir);
        f.mod("ma", "1.0");
    }

    @AfterEach
    void tearDown() {
        f.close();
    }

    void run() {
        f.log.clear();
        f.run(new ServerConsole(new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8, f.log::add,
                Duration.ofSeconds(1)), "SERVER");
    }

    @Test
    void dependencyRangeOfInstalledModIsEnforcedForItsSide() throws Exception {
        f.publish("ma", f.release("ma", "1.1"), null);
        f.publish("mb", f.release("mb", "1.0"), null);
        // mb needs ma in [1.0,1.1). With side BOTH the server run honours the range and refuses ma
        // 1.1; with CLIENT the range does not bind a SERVER run and ma moves to 1.1. The CLIENT
        // pass depends on the BOTH pass having left ma-1.0.jar in place.
        for (String side : List.of("BOTH", "CLIENT")) {
            Fixture.jar(f.mods.resolve("mb.jar"), Fixture.toml("mb", "1.0", "[[dependencies.mb]]", "modId=\"ma\"",
                    "mandatory=true", "versionRange=\"[1.0,1.1)\"", "side=\"" + side + "\""));
            run();
            boolean both = side.equals("BOTH");
            assertEquals(both, f.logged("Dependency conflict"));
            assertEquals(List.of(both ? "ma-1.0.jar" : "ma-1.1.jar", "mb.jar"), f.jars());
        }
    }

    @Test
    void sharedJarsAndWrongDownloadsAreNotInstalled() throws Exception {
        Path jar = f.mods.resolve("ma-1.0.jar");
        f.publish("ma", f.release("ma", "1.1"), null);
        // A second [[mods]] entry makes the jar hold two mods, so the updater will not replace it.
        Fixture.jar(jar, Fixture.toml("ma", "1.0", "[[mods]]", "modId=\"mc\"", "version=\"1.0\""));
        run();
        assertTrue(f.logged("Cannot replace multi-mod/early-service JAR"));
        // A service entry for ITransformationService marks the jar as an early service, which is
        // refused the same way.
        Fixture.jar(jar, Fixture.toml("ma", "1.0"), "META-INF/services/cpw.mods.modlauncher.api.ITransformationService", "x");
        run();
        assertTrue(f.logged("Cannot replace multi-mod/early-service JAR"));
        Fixture.jar(jar, Fixture.toml("ma", "1.0"));
        // The published jar is built from a 1.2 release while the entry claims version 1.1, so the
        // downloaded file does not match what the catalog promised.
        Map<String, Object> release = f.release("ma", "1.2");
        release.put("version", "1.1");
        f.publish("ma", release, null);
        run();
        assertTrue(f.logged("Downloaded JAR identity/early-service mismatch"));
        assertEquals(List.of("ma-1.0.jar"), f.jars());
    }

    @Test
    void scanReportsEmbeddedModsAndReusesCache() throws Exception {
        byte[] inner = Files.readAllBytes(Fixture.jar(dir.resolve("inner.jar"), Fixture.toml("me", "2.0")));
        Path outer = f.mods.resolve("mo.jar");
        // Pairs of entry name and content: metadata.json lists one inner path, and the next pair
        // puts the inner me 2.0 jar at that path.
        Object[] jarjar = {"META-INF/jarjar/metadata.json", "{\"jars\": [{\"path\": \"META-INF/jarjar/me.jar\"}]}",
                "META-INF/jarjar/me.jar", inner};
        Fixture.jar(outer, Fixture.toml("mo", "1.0"), jarjar);
        Path cache = f.game.resolve(".thaumcraftupdater/metadata-cache.json");
        // The first scan reads the inner jar and writes its result to the cache.
        assertEquals(Map.of("me", "2.0"), embedded(cache));
        // Changing the cached value to 9.0 changes what the next scan reports, which shows the
        // unchanged outer jar is answered from the cache.
        Files.writeString(cache, Files.readString(cache).replace("\"me\":\"2.0\"", "\"me\":\"9.0\""));
        assertEquals(Map.of("me", "9.0"), embedded(cache));
        // Rewriting the outer jar with another version changes its contents, so the cache entry is
        // not used and the real 2.0 comes back.
        Fixture.jar(outer, Fixture.toml("mo", "1.0.0.0.1"), jarjar);
        assertEquals(Map.of("me", "2.0"), embedded(cache));
        // me exists only inside mo.jar, yet it counts as installed, so the installOnce request for
        // it is skipped.
        f.publish("me", f.release("me", "2.0"), null);
        f.config("{\"installOnce\": [\"me\"]}");
        run();
        assertTrue(f.logged("Skipping installOnce for already installed modid: me"));
    }

    /**
     * Index 1 is taken to be mo.jar, listed after ma-1.0.jar. ma is passed as the managed set.
     */
    Map<String, String> embedded(Path cache) throws Exception {
        return ModMetadata.scanDirectory(f.mods, Set.of("ma"), cache).get(1).embeddedMods();
    }
}
