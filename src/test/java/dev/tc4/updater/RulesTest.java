/*
 * Checks how Version compares and equates version strings. It also checks that
 * UpdateTransaction.commit throws when a staged jar's hash differs from the one its Entry expects,
 * leaving mods/ holding only the original jar.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest {
    @TempDir
    Path game;

    @Test
    void versionOrdering() {
        // Components compare as numbers, not text: 10 > 9, so 1.10 is newer than 1.9.5 even though
        // "1.10" < "1.9.5" as strings.
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9.5")) > 0);
        // A pre-release suffix sorts before the same version without one.
        assertTrue(Version.parse("2.0-beta.2").compareTo(Version.parse("2.0")) < 0);
        // Pre-release counters also compare as numbers: beta.10 is newer than beta.2.
        assertTrue(Version.parse("2.0-beta.10").compareTo(Version.parse("2.0-beta.2")) > 0);
        // Trailing zero components do not change equality.
        assertEquals(Version.parse("1.2"), Version.parse("1.2.0"));
        assertThrows(IllegalArgumentException.class, () -> Version.parse("1.x"));
    }

    @Test
    void commitWithChangedStagedFileRollsBack() throws Exception {
        Path old = Fixture.jar(game.resolve("mods/ma-1.0.jar"), Fixture.toml("ma", "1.0"));
        UpdateTransaction tx = new UpdateTransaction(game);
        Path batch = tx.newBatch();
        // Slot 0 of the batch gets a real ma 1.1 jar, but the Entry below expects a hash of 64
        // zeros, so commit's hash check fails.
        Fixture.jar(UpdateTransaction.staged(batch, 0), Fixture.toml("ma", "1.1"));
        assertThrows(IOException.class, () -> tx.commit(batch, List.of(new UpdateTransaction.Entry("ma-1.0.jar",
                "ma-1.1.jar", FilesSupport.sha256(old), "0".repeat(64), List.of()))));
        // After the failed commit, mods/ must hold exactly the original ma-1.0.jar, with no new
        // jar and no leftovers.
        try (var files = Files.list(game.resolve("mods"))) {
            assertEquals(List.of(old), files.toList());
        }
    }
}
