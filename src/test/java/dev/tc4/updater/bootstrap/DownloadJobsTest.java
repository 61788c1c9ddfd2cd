/*
 * Drives whole updater runs through Fixture.run with a ServerConsole that reads scripted answers,
 * always on the SERVER side. Covers install-once requests, retrying after the catalog is down,
 * falling back to already approved downloads, community mods, and replacing a failed download with
 * a file the user names. The console helper can run a hook the first time the updater asks for
 * input, so a test can change the site or files after the first attempt fails but before its
 * answer is read. A new Fixture is built before each test and closed after it.
 */
package dev.tc4.updater.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import dev.tc4.updater.Fixture;
import dev.tc4.updater.FilesSupport;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class DownloadJobsTest {
    @TempDir Path dir;
    Fixture f;

    /**
     * Like Runnable, but may throw IOException, so hooks can move or publish files directly.
     */
    interface Io { void run() throws IOException; }

    @BeforeEach
    void setUp() throws IOException {
        f = new Fixture(dir);
    }

    @AfterEach
    void tearDown() {
        f.close();
    }

    /** A console answering from a string; the hook runs when it first reads input. */
    ServerConsole console(String answers, Io hook) {
        // The hook is cleared after its first successful call, so it runs at most once per
        // console, on the first available() check.
        return new ServerConsole(new BufferedInputStream(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8))) {
            Io first = hook;

            @Override
            public synchronized int available() throws IOException {
                if (first != null) first.run();
                first = null;
                return super.available();
            }
        }, StandardCharsets.UTF_8, f.log::add, Duration.ofSeconds(1));
    }

    void run(String answers, Io hook) {
        f.run(console(answers, hook), "SERVER");
    }

    /**
     * A fixture release whose urls list is replaced by the single given url, used as written.
     */
    Map<String, Object> release(String modid, String version, String url) throws IOException {
        var release = f.release(modid, version);
        release.put("urls", List.of(url));
        return release;
    }

    @Test
    void installOnceInstallsAndKeepsSkippedRequest() throws IOException {
        // Both mods are requested, but beta has no stable release, so its download fails; the
        // "skip" answer gives it up for this run only.
        f.config("{\"installOnce\": [\"alpha\", \"beta\"]}");
        f.publish("alpha", f.release("alpha", "1.0"), null);
        f.publish("beta", null, null);
        run("skip\n", null);
        assertEquals(List.of("alpha-1.0.jar"), f.jars());
        assertTrue(f.logged("Installed alpha 1.0") && f.logged("Download failed: beta"), f.log::toString);
        // The config file must keep the unfulfilled beta request and drop the satisfied alpha
        // request.
        String config = Files.readString(f.game.resolve("config/thaumcraftupdater.json"));
        assertTrue(config.contains("beta") && !config.contains("alpha"), config);
    }

    @Test
    void catalogDownRetriesFirstInstall() throws IOException {
        f.config("{\"installOnce\": [\"alpha\"]}");
        var release = f.release("alpha", "1.0");
        // Alpha is published only when the updater first waits for an answer, so the first attempt
        // fails and the "retry" answer finds it.
        run("retry\n", () -> f.publish("alpha", release, null));
        assertTrue(f.logged("Download failed: alpha") && f.logged("Installed alpha 1.0"), f.log::toString);
        assertEquals(List.of("alpha-1.0.jar"), f.jars());
    }

    @Test
    void catalogDownAppliesOnlyApprovals() throws IOException {
        f.mod("alpha", "1.0");
        f.publish("alpha", null, null);
        run("", null);
        // The catalog file is deleted after one normal run, so the next run cannot check releases
        // and logs that the update was skipped.
        Files.delete(dir.resolve("site/catalog/default.json"));
        run("", null);
        assertTrue(f.logged("Update skipped"), f.log::toString);
        // f.release also leaves alpha-1.1.jar in the site folder, and the next step copies it into
        // the approved folder.
        var release = f.release("alpha", "1.1");
        Files.copy(f.site.resolve("alpha-1.1.jar"), Files.createDirectories(
                f.game.resolve(".thaumcraftupdater/default/approved")).resolve("alpha-1.1.jar"));
        // The approval names the release and the filename and hash of the jar it replaces; the
        // hash matches the installed alpha 1.0, so the approval still applies.
        f.write("game/.thaumcraftupdater/default/review.json", Map.of("approved", List.of(Map.of("modid", "alpha",
                "release", release, "originals", List.of(Map.of("filename", "alpha-1.0.jar",
                        "hash", FilesSupport.sha256(f.mods.resolve("alpha-1.0.jar"))))))));
        // The catalog is still gone, so this run can only apply the approved download.
        run("", null);
        assertTrue(f.logged("Release check failed; applying previously approved downloads only"), f.log::toString);
        assertEquals(List.of("alpha-1.1.jar"), f.jars());
    }

    @Test
    void updatesCommunityMod() throws IOException {
        f.mod("gamma", "1.0");
        // Alpha is published only so the default catalog exists; gamma appears only in
        // community.json, with a relative url.
        f.publish("alpha", null, null);
        f.write("site/community.json", Map.of("series", Map.of("gamma", Map.of("name", "Gamma",
                "stable", release("gamma", "1.1", "files/gamma-1.1.jar")))));
        run("", null);
        assertEquals(List.of("gamma-1.1.jar"), f.jars());
    }

    @Test
    void manualFileReplacesBrokenDownload() throws IOException {
        Path old = f.mod("alpha", "1.0"), dropped = f.mods.resolve("manual.jar");
        f.mod("beta", "1.0");
        // Both releases point at a url that does not exist, so each download fails with HTTP 404
        // and the updater asks for a manual file.
        f.publish("alpha", release("alpha", "1.1", "../files/gone.jar"), null);
        f.publish("beta", release("beta", "1.1", "../files/gone.jar"), null);
        // The alpha jar enters mods/ under another name; the beta jar is dropped from outside mods/.
        run("file " + old + "\nfile " + dropped + "\nfile " + f.site.resolve("beta-1.1.jar") + "\n",
                () -> Files.move(f.site.resolve("alpha-1.1.jar"), dropped));
        assertTrue(f.logged("No pending item matches this file's checksum")
                && f.logged(" -> 1.1): 127.0.0.1 · 127.0.0.1 answered HTTP 404"), f.log::toString);
        // manual.jar is gone and both jars carry their release filenames, so the manually supplied
        // files end up under the names from the catalog.
        assertEquals(List.of("alpha-1.1.jar", "beta-1.1.jar"), f.jars());
    }
}
