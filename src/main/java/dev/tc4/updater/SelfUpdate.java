package dev.tc4.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/** The updater's own update, applied after exit. State is plain properties: the child JVM has no Gson. */
public final class SelfUpdate {
    private static final String STATE = "state.properties";
    private static final String JAR = "updater.jar";
    private static final String REMOVAL = "removal.";

    /** Replaces an earlier stage. The state file is written last: a half-done stage does not count. */
    public static void stage(Path game, String version, UpdateTransaction.Entry entry, Path staged) throws IOException {
        Path dir = directory(game);
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve(STATE));
        Files.copy(staged, dir.resolve(JAR), REPLACE_EXISTING);
        Properties state = new Properties();
        state.setProperty("version", version);
        state.setProperty("newFilename", entry.newFilename());
        state.setProperty("newHash", entry.newHash());
        if (entry.originalFilename() != null) {
            state.setProperty("originalFilename", entry.originalFilename());
            state.setProperty("originalHash", entry.originalHash());
        }
        for (UpdateTransaction.Original removal : entry.removals()) {
            state.setProperty(REMOVAL + removal.filename(), removal.hash());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state.store(out, null);
        FilesSupport.writeAtomic(dir.resolve(STATE), out.toByteArray());
    }

    public static void launch(Path game, Consumer<String> log) {
        Path dir = directory(game);
        if (!Files.isRegularFile(dir.resolve(STATE))) {
            return;
        }
        try {
            // The installed updater jar in mods/ is this code; a launcher's code source need not be a file.
            String original = load(dir.resolve(STATE)).getProperty("originalFilename");
            Path installed = original == null ? null : game.resolve("mods").resolve(original);
            Path code = installed != null && Files.isRegularFile(installed) ? installed
                    : Path.of(SelfUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path path = Files.isRegularFile(code) ? Files.copy(code, dir.resolve("runner.jar"), REPLACE_EXISTING) : code;
            Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", path.toString(), SelfUpdate.class.getName(),
                    game.toAbsolutePath().toString(), Long.toString(ProcessHandle.current().pid()))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("apply.log").toFile()))
                    .start();
            child.getOutputStream().close();
            log.accept("Self-update applies after exit (process " + child.pid() + ")");
        } catch (Exception failed) {
            log.accept("Could not start self-update: " + failed);
        }
    }

    public static void finishAtAndroidExit(Path game, Consumer<String> log) {
        try {
            apply(game, log);
        } catch (IOException failed) {
            log.accept("Self-update failed: " + failed);
        }
    }

    /** The detached JVM: arguments are the game folder and the pid to wait for. */
    public static void main(String[] args) {
        ProcessHandle.of(Long.parseLong(args[1])).ifPresent(parent -> parent.onExit().join());
        Consumer<String> log = message -> System.out.println(Instant.now() + " " + message);
        try {
            apply(Path.of(args[0]), log);
        } catch (IOException failed) {
            log.accept("Self-update failed: " + failed);
            System.exit(1);
        }
    }

    private static void apply(Path game, Consumer<String> log) throws IOException {
        Path dir = directory(game);
        Path stateFile = dir.resolve(STATE);
        if (!Files.isRegularFile(stateFile)) {
            return;
        }
        Properties state = load(stateFile);
        Path mods = game.resolve("mods");
        Path jar = dir.resolve(JAR);
        String version = state.getProperty("version");
        String newFilename = state.getProperty("newFilename");
        String original = state.getProperty("originalFilename");
        List<String> old = new ArrayList<>(original == null ? List.of() : List.of(original));
        boolean intact = original == null || matches(mods.resolve(original), state.getProperty("originalHash"));
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith(REMOVAL)) {
                String name = key.substring(REMOVAL.length());
                Path file = mods.resolve(name);
                old.add(name);
                intact &= !Files.exists(file, LinkOption.NOFOLLOW_LINKS) || matches(file, state.getProperty(key));
            }
        }
        String problem = !intact ? "the installed updater JAR changed or is gone"
                : !matches(jar, state.getProperty("newHash")) ? "the staged JAR changed" : null;
        if (problem != null) {
            clear(dir);
            log.accept("Self-update " + version + " dropped, mods/ left untouched: " + problem);
            return;
        }
        Path temp = Files.createTempFile(mods, newFilename, ".tmp");
        try {
            Files.copy(jar, temp, REPLACE_EXISTING);
            Files.move(temp, mods.resolve(newFilename), ATOMIC_MOVE, REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        for (String name : old) {
            if (!name.equals(newFilename)) {
                Files.deleteIfExists(mods.resolve(name));
            }
        }
        clear(dir);
        log.accept("Self-update applied: " + version + " (" + newFilename + ")");
    }

    private static Properties load(Path file) throws IOException {
        Properties state = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            state.load(in);
        }
        return state;
    }

    private static boolean matches(Path file, String hash) throws IOException {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && FilesSupport.sha256(file).equals(hash);
    }

    private static void clear(Path dir) throws IOException {
        Files.deleteIfExists(dir.resolve(STATE));
        Files.deleteIfExists(dir.resolve(JAR));
        try {
            Files.deleteIfExists(dir.resolve("runner.jar"));
        } catch (IOException inUse) {
            // The running child may still hold it.
        }
    }

    private static Path directory(Path game) {
        return game.resolve(".thaumcraftupdater").resolve("self-update");
    }
}
