package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/** SKELETON: to be filled. */
public final class UpdateTransaction {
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

    public interface Guard extends AutoCloseable {
        @Override
        void close() throws IOException;
    }

    public UpdateTransaction(Path game) { }
    public Guard lock() throws IOException { throw new UnsupportedOperationException(); }
    public void recover() throws IOException { throw new UnsupportedOperationException(); }
    public void cleanupCompleted(Consumer<String> log) { throw new UnsupportedOperationException(); }
    public Path newBatch() throws IOException { throw new UnsupportedOperationException(); }
    public static Path staged(Path dir, int index) { throw new UnsupportedOperationException(); }
    public void commit(Path dir, List<Entry> entries) throws IOException { throw new UnsupportedOperationException(); }
    public void discardStaged(Path dir, int count, Consumer<String> log) { throw new UnsupportedOperationException(); }
}
