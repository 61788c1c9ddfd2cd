/*
 * Tests updater state that lasts from one run to the next. It covers rolling back a batch that
 * lost its finished marker, the "*" install-once request, approvals and ignored versions stored in
 * review.json, stable and testing update policy, the state lock, and an unreadable config. Each
 * test gets a fresh Fixture; run() feeds a SERVER console a fixed answer string and returns the
 * engine result, so a test can run the engine several times.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.updater.FilesSupport;
import dev.tc4.updater.Fixture;
import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.UpdateEngine;
import dev.tc4.updater.UpdateTransaction;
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

import static org.junit.jupiter.api.Assertions.*;

class UpdateStateTest {
    @TempDir
    Path dir;
    Fixture f;

    @BeforeEach
    void setUp() throws Exception {
        f = new Fixture(dir);
    }

    @AfterEach
    void tearDown() {
        f.close();
    }

    UpdateEngine.Result run(String answers) {
        return f.run(new ServerConsole(new ByteArrayInputStream(answers.getBytes()), StandardCharsets.UTF_8, f.log::add,
                Duration.ofSeconds(1)), "SERVER");
    }

    @Test
    void interruptedBatchIsRolledBack() throws Exception {
        Path old = f.mod("ma", "1.0");
        UpdateTransaction tx = new UpdateTransaction(f.game);
        Path batch = tx.newBatch();
        Path staged = Fixture.jar(UpdateTransaction.staged(batch, 0), Fixture.toml("ma", "1.1"));
        // The commit succeeds here, because both hashes in the Entry are real.
        tx.commit(batch, List.of(new UpdateTransaction.Entry("ma-1.0.jar", "ma-1.1.jar", FilesSupport.sha256(old),
                FilesSupport.sha256(staged), List.of())));
        // Removing the finished marker makes the completed batch look like one cut off part way,
        // so the next run must undo it.
        Files.delete(batch.resolve("finished"));
        run("");
        assertEquals(List.of("ma-1.0.jar"), f.jars());
        // The whole folder of batches must be empty after the rollback, not just the interrupted
        // batch.
        try (var left = Files.list(batch.getParent())) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void installAllInstallsEveryManagedModAndClearsRequests() throws Exception {
        f.publish("ma", f.release("ma", "1.0"), null);
        f.publish("mb", f.release("mb", "2.0"), null);
        // "*" asks for every published mod; nothing is installed yet, so both are installed and
        // the request is removed from the config.
        f.config("{\"installOnce\": [\"*\"]}");
        run("");
        assertEquals(List.of("ma-1.0.jar", "mb-2.0.jar"), f.jars());
        assertFalse(Files.readString(f.game.resolve("config/thaumcraftupdater.json")).contains("*"));
    }

    @Test
    void approvalsAndIgnoredVersions() throws Exception {
        String hash = FilesSupport.sha256(f.mod("ma", "1.0"));
        f.mod("mb", "1.0");
        Map<String, Object> approved = f.release("ma", "1.1");
        f.publish("ma", null, null);
        f.publish("mb", f.release("mb", "1.1"), null);
        Path state = Files.createDirectories(f.game.resolve(".thaumcraftupdater/default/approved"));
        Files.copy(f.site.resolve("ma-1.1.jar"), state.resolve("ma-1.1.jar"));
        // In the first pass the approval's original hash is 64 zeros, which does not match the
        // installed ma, so the approval is refused. The second pass uses the real hash and the
        // approval applies. ma has no published release, so an approval is its only way to update.
        for (String original : List.of("0".repeat(64), hash)) {
            f.write("game/.thaumcraftupdater/default/review.json", Map.of("approved", List.of(Map.of("modid", "ma",
                    "release", approved, "originals", List.of(Map.of("filename", "ma-1.0.jar", "hash", original)))),
                    "ignored", Map.of("mb", List.of("1.1"))));
            run("");
        }
        assertTrue(f.logged("Approved update no longer matches installed mod: ma"));
        assertEquals(List.of("ma-1.1.jar", "mb-1.0.jar"), f.jars());
        // Once applied, the approval is removed from review.json.
        assertTrue(Files.readString(state.resolveSibling("review.json")).contains("\"approved\":[]"));
    }

    @Test
    void policyDecidesStableAndTestingCandidates() throws Exception {
        f.mod("ma", "1.0");
        f.publish("ma", f.release("ma", "1.1"), f.release("ma", "1.2-beta"));
        // Stable is refused outright and testing must be asked about; the "no" answer defers
        // 1.2-beta instead of installing it, and 1.1 is skipped by policy.
        f.config("{\"stableUpdates\": \"NO\", \"testingUpdates\": \"ASK\"}");
        run("no\n");
        assertEquals(List.of("ma-1.0.jar"), f.jars());
        assertTrue(f.log.contains("Deferring update requiring approval: ma 1.2-beta"));
        assertTrue(f.logged("Skipping update by configured policy: ma 1.1"));
        // With stable set to YES and no testing setting given, the next run installs 1.1.
        f.config("{\"stableUpdates\": \"YES\"}");
        run("");
        assertEquals(List.of("ma-1.1.jar"), f.jars());
    }

    @Test
    void heldLockBlocksAndBrokenConfigSkips() throws Exception {
        var launch = new UpdateEngine.Context("1.20.1", "47.4.0", "SERVER");
        // While this session is open it holds the state lock, so a second run must throw
        // StartupBlocked instead of waiting.
        try (var session = new UpdateEngine(new ReleaseApi(), f.log::add, null).start(f.game, launch)) {
            var blocked = assertThrows(UpdateTransaction.StartupBlocked.class, () -> run(""));
            assertEquals("Cannot lock updater state safely", blocked.getMessage());
        }
        // "{" is not valid JSON; the run does not throw, but logs the skip and keeps the installed
        // mods.
        f.config("{");
        run("");
        assertTrue(f.logged("Update skipped; original mods retained: "));
    }
}
