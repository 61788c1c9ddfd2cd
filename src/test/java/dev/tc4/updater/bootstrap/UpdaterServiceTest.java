/*
 * Runs UpdaterService.initialize end to end on a server launch. A java.util.logging handler on the
 * ThaumcraftUpdater logger collects messages. The environment answers GAMEDIR with the fixture's
 * game folder and every other key with "forgeserver". The test checks the replaced jar and the
 * begin, per-mod and completion log lines.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import dev.tc4.updater.Fixture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class UpdaterServiceTest {
    @Test
    void serverLaunchUpdatesManagedMod(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>();
        Logger logger = Logger.getLogger("ThaumcraftUpdater");
        // Only the raw message text is stored, without the record's parameters or level, which is
        // why the assertions compare full message strings.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try (Fixture f = new Fixture(dir)) {
            f.mod("alpha", "1.0");
            f.publish("alpha", f.release("alpha", "1.1"), null);
            new UpdaterService().initialize(new IEnvironment() {
                @SuppressWarnings("unchecked")
                public <T> Optional<T> getProperty(Key<T> key) {
                    // Unchecked cast: any key other than GAMEDIR, launch target included, gets the
                    // String "forgeserver" whatever its declared type.
                    return Optional.of((T) (Keys.GAMEDIR.equals(key) ? f.game : "forgeserver"));
                }
            });
            // Checked inside the try, while the fixture and its game folder still exist.
            assertEquals(List.of("alpha-1.1.jar"), f.jars());
        } finally {
            // Removed in finally so this handler does not keep collecting lines from other tests
            // that use the same logger.
            logger.removeHandler(handler);
        }
        assertTrue(lines.contains("[ThaumcraftUpdater] EARLY_UPDATE_BEGIN"), lines::toString);
        assertTrue(lines.contains("[ThaumcraftUpdater] Updated alpha 1.0 -> 1.1; removed 1 old JAR(s)"), lines::toString);
        assertTrue(lines.contains("[ThaumcraftUpdater] EARLY_UPDATE_COMPLETE: Updated/installed 1 mod(s) for this launch"),
                lines::toString);
    }
}
