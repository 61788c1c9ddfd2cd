/*
 * Tests how the updater updates its own jar on Android-style runs. stage() installs
 * thaumcraftupdater 1.0 as an early-service jar, publishes 1.1 and runs once with
 * AndroidDownloads, which only prepares the update. SelfUpdate.finishAtAndroidExit then performs
 * or drops the swap. The try block closes the fixture before any test body runs, and the tests
 * then use only its paths, jar list and collected log.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.updater.Fixture;
import dev.tc4.updater.SelfUpdate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SelfUpdateTest {
    static final List<String> OLD = List.of("thaumcraftupdater-1.0.jar");
    @TempDir
    Path dir;
    Fixture f;
    Path old;

    @BeforeEach
    void stage() throws Exception {
        try (Fixture fixture = new Fixture(dir)) {
            f = fixture;
            // The service file names UpdaterService, making this jar the early service for that
            // class, not an ordinary managed mod.
            old = Fixture.jar(f.mods.resolve(OLD.get(0)), Fixture.toml("thaumcraftupdater", "1.0"),
                    "META-INF/services/cpw.mods.modlauncher.api.ITransformationService", UpdaterService.class.getName());
            f.publish("thaumcraftupdater", f.release("thaumcraftupdater", "1.1"), null);
            f.run(new AndroidDownloads(), "CLIENT");
        }
    }

    @Test
    void appliesAtExit() throws Exception {
        assertTrue(f.log.contains("Self-update prepared: 1.1; applies after game exit, effective next launch"));
        // Preparing changes nothing in mods/; the old jar stays until exit.
        assertEquals(OLD, f.jars());
        // Run as if the game had exited; the staged 1.1 replaces 1.0.
        SelfUpdate.finishAtAndroidExit(f.game, f.log::add);
        assertEquals(List.of("thaumcraftupdater-1.1.jar"), f.jars());
    }

    @Test
    void changedJarDropsStagedUpdate() throws Exception {
        byte[] original = Files.readAllBytes(old);
        // The installed jar no longer matches what was staged against, so finishing must leave
        // both the name and the new bytes alone.
        Files.write(old, new byte[] {1});
        SelfUpdate.finishAtAndroidExit(f.game, f.log::add);
        assertEquals(OLD, f.jars());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(old));
        // Restoring the original bytes does not bring the update back: the first mismatch
        // discarded it.
        Files.write(old, original);
        SelfUpdate.finishAtAndroidExit(f.game, f.log::add);
        assertEquals(OLD, f.jars());
    }
}
