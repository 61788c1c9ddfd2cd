/*
 * Moves replacement jars into mods/ as one batch that can be undone if the process stops midway.
 * Each batch is a folder under batches/ that holds staged-i.jar files. commit() writes
 * journal.json before it touches mods/, moves each replaced or removed jar into originals/, moves
 * each staged jar into mods/, and writes finished last. Because of that order, recover() can roll
 * back any batch that has a journal but no finished marker, and cleanupCompleted() deletes the
 * leftovers. lock() takes an OS file lock on the state folder so that only one process at a time
 * works on it.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/** Swaps jars in mods/ as one batch: journal.json, staged-i.jar, originals/ and, once done, finished. */
public final class UpdateTransaction {
    /**
     * Fixed names inside each batch folder; the journal and the finished marker mean something
     * only by whether they exist.
     */
    private static final String JOURNAL = "journal.json";
    private static final String FINISHED = "finished";
    private static final String ORIGINALS = "originals";
    /**
     * .thaumcraftupdater under the game folder, holding the lock file and batches/.
     */
    private final Path state;
    private final Path mods;

    /**
     * One jar to install, serialized into the journal. originalFilename may be null for a fresh
     * install, and removals may be null; originals() handles both cases.
     */
    public record Entry(String originalFilename, String newFilename, String originalHash, String newHash, List<Original> removals) {
    }

    public record Original(String filename, String hash) {
    }

    public static final class StartupBlocked extends RuntimeException {
        public StartupBlocked(String message) {
            super(message);
        }

        public StartupBlocked(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Narrows close() to IOException, so try-with-resources callers need to handle only that
     * exception.
     */
    public interface Guard extends AutoCloseable {
        @Override
        void close() throws IOException;
    }

    public UpdateTransaction(Path game) {
        state = game.resolve(".thaumcraftupdater");
        mods = game.resolve("mods");
    }

    /**
     * tryLock returns null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM already holds it. In both cases, and on an I/O
     * error, the channel is closed and the caller gets one IOException.
     */
    public Guard lock() throws IOException {
        Files.createDirectories(state);
        FileChannel channel = FileChannel.open(state.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                // Turns a null lock into the same catch path, so the channel is closed there too.
                throw new OverlappingFileLockException();
            }
            return () -> {
                // The channel closes after release() even when release() throws.
                try (channel) {
                    lock.release();
                }
            };
        } catch (IOException | OverlappingFileLockException error) {
            channel.close();
            throw new IOException("Updater state is locked by another process", error);
        }
    }

    /** Rolls back every batch with a journal but no finished marker, newest first. */
    public void recover() throws IOException {
        // Newest first, because batch names start with a zero-padded millisecond count, so reverse
        // string order is reverse creation order.
        for (Path dir : batches()) {
            // A journal without finished means a commit started and did not complete, or a
            // rollback stopped before deleting the journal.
            if (Files.exists(dir.resolve(JOURNAL)) && !Files.exists(dir.resolve(FINISHED))) {
                rollback(dir);
            }
        }
    }

    /** Also deletes batches without a journal: rolled back or never committed. */
    public void cleanupCompleted(Consumer<String> log) {
        try {
            for (Path dir : batches()) {
                // Deletes finished batches and folders without a journal: those from newBatch()
                // that never reached commit's journal write, or those whose rollback got as far as
                // deleting the journal.
                if (Files.exists(dir.resolve(FINISHED)) || !Files.exists(dir.resolve(JOURNAL))) {
                    try (Stream<Path> tree = Files.walk(dir)) {
                        // Reverse path order puts children before their parents, so each directory
                        // is already empty when it is deleted.
                        for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
                            Files.delete(path);
                        }
                    } catch (IOException error) {
                        // A failure is logged per batch, and the loop goes on with the other
                        // batches.
                        log.accept("Cannot delete batch " + dir + ": " + error.getMessage());
                    }
                }
            }
        } catch (IOException error) {
            log.accept("Cannot list batches: " + error.getMessage());
        }
    }

    /**
     * The fixed-width "%015d-" prefix keeps string order equal to time order, and
     * createTempDirectory adds a random suffix so two batches in the same millisecond still get
     * separate folders.
     */
    public Path newBatch() throws IOException {
        return Files.createTempDirectory(Files.createDirectories(state.resolve("batches")),
                String.format("%015d-", System.currentTimeMillis()));
    }

    public static Path staged(Path dir, int index) {
        return dir.resolve("staged-" + index + ".jar");
    }

    /** Entry i installs staged(dir, i). Any failure rolls back what was done and throws. */
    public void commit(Path dir, List<Entry> entries) throws IOException {
        // Names of every file the commit will move out of mods/: each entry's original plus its
        // removals.
        Set<String> names = names(entries);
        for (Entry entry : entries) {
            // A rollback would take a file already under a new name for the new jar.
            if (!names.contains(entry.newFilename())) {
                free(in(mods, entry.newFilename()));
            }
        }
        // The journal is written before any move, so a crash at any later point leaves a batch
        // that recover() can undo.
        FilesSupport.writeAtomic(dir.resolve(JOURNAL), new Gson().toJson(entries).getBytes(StandardCharsets.UTF_8));
        try {
            Files.createDirectories(dir.resolve(ORIGINALS));
            for (int index = 0; index < entries.size(); index++) {
                Entry entry = entries.get(index);
                // The entry's own original goes first, then its removals. Each one is hash-checked
                // and kept under the same name inside originals/.
                for (Original original : originals(entry)) {
                    Files.move(check(in(mods, original.filename()), original.hash()),
                            in(dir.resolve(ORIGINALS), original.filename()), ATOMIC_MOVE);
                }
                // The staged jar must match newHash, and the target name must be free again after
                // this entry's originals have been moved out.
                Files.move(check(staged(dir, index), entry.newHash()), free(in(mods, entry.newFilename())), ATOMIC_MOVE);
            }
            // Empty content, because only existence matters; until this file exists, recover()
            // treats the batch as incomplete.
            FilesSupport.writeAtomic(dir.resolve(FINISHED), new byte[0]);
        } catch (IOException | RuntimeException error) {
            try {
                rollback(dir);
            } catch (IOException | RuntimeException failed) {
                // The rollback failure rides along as suppressed, so the commit error stays the
                // primary cause.
                error.addSuppressed(failed);
            }
            throw new IOException("Update commit failed and was rolled back: " + error.getMessage(), error);
        }
    }

    /**
     * Deletes staged-0 to staged-(count-1). A file that cannot be deleted is logged, and the loop
     * continues.
     */
    public void discardStaged(Path dir, int count, Consumer<String> log) {
        for (int index = 0; index < count; index++) {
            try {
                Files.deleteIfExists(staged(dir, index));
            } catch (IOException error) {
                log.accept("Cannot delete staged file " + staged(dir, index) + ": " + error.getMessage());
            }
        }
    }

    /**
     * Idempotent: new jars found in mods/ go back to their staged names, unless an original of that name was
     * never moved out; then the originals in the batch return to mods/. The journal goes last.
     */
    private void rollback(Path dir) throws IOException {
        // rollback relies only on the journal, so it works the same way after a crash in a fresh
        // process.
        List<Entry> entries = List.of(new Gson().fromJson(Files.readString(dir.resolve(JOURNAL)), Entry[].class));
        Path moved = dir.resolve(ORIGINALS);
        Set<String> names = names(entries);
        for (int index = 0; index < entries.size(); index++) {
            String name = entries.get(index).newFilename();
            Path file = in(mods, name);
            // A file in mods/ under a new name is taken back only if its hash equals newHash. If
            // that name also belongs to an original, it is taken back only once that original sits
            // in originals/. Example: a-1.jar replaced by a-1.jar with a-1.jar still in mods/ and
            // none in originals/ means the file is the untouched original, so it stays.
            if ((!names.contains(name) || exists(in(moved, name))) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    && FilesSupport.sha256(file).equals(entries.get(index).newHash())) {
                // Returning the jar to its staged name lets discardStaged() find it later. A file
                // already moved out is skipped on a second run, which keeps rollback repeatable.
                Files.move(file, staged(dir, index), ATOMIC_MOVE, REPLACE_EXISTING);
            }
        }
        // New jars leave mods/ first so the originals' names are free. free() still refuses if
        // some other file now holds a name.
        for (String name : names) {
            if (exists(in(moved, name))) {
                Files.move(in(moved, name), free(in(mods, name)), ATOMIC_MOVE);
            }
        }
        // The journal is deleted last, so an interrupted rollback is retried by the next
        // recover(), and cleanupCompleted() removes the folder once the journal is gone.
        Files.delete(dir.resolve(JOURNAL));
    }

    private static List<Original> originals(Entry entry) {
        List<Original> result = new ArrayList<>(entry.removals() == null ? List.of() : entry.removals());
        if (entry.originalFilename() != null) {
            // Index 0 makes the entry's own original move before its removals.
            result.add(0, new Original(entry.originalFilename(), entry.originalHash()));
        }
        return result;
    }

    private static Set<String> names(List<Entry> entries) {
        Set<String> names = new HashSet<>();
        entries.forEach(entry -> originals(entry).forEach(original -> names.add(original.filename())));
        return names;
    }

    /**
     * Returns the path so that it can be used directly as the source of Files.move.
     */
    private static Path check(Path file, String hash) throws IOException {
        FilesSupport.regularFile(file);
        if (!FilesSupport.sha256(file).equals(hash)) {
            throw new IOException("File changed before commit: " + file.getFileName());
        }
        return file;
    }

    /** ATOMIC_MOVE may replace a target, so it is checked first. */
    private static Path free(Path file) throws IOException {
        if (exists(file)) {
            throw new IOException("Already in mods: " + file.getFileName());
        }
        return file;
    }

    /**
     * Every name from an entry is passed through localFilename before it is resolved against a
     * folder.
     */
    private static Path in(Path dir, String name) throws IOException {
        return dir.resolve(FilesSupport.localFilename(name));
    }

    /**
     * With NOFOLLOW_LINKS, a symbolic link counts as existing even when its target is missing, so
     * free() refuses it too.
     */
    private static boolean exists(Path file) {
        return Files.exists(file, LinkOption.NOFOLLOW_LINKS);
    }

    private List<Path> batches() throws IOException {
        Path root = state.resolve("batches");
        // With no batches folder, recover() and cleanupCompleted() have nothing to do.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(root)) {
            // Stray regular files under batches/ are ignored.
            return list.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList();
        }
    }
}
