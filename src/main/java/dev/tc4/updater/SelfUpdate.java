package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

/** SKELETON: to be filled. */
public final class SelfUpdate {
    public static void stage(Path game, String version, UpdateTransaction.Entry entry, Path staged) throws IOException { throw new UnsupportedOperationException(); }
    public static void launch(Path game, Consumer<String> log) { throw new UnsupportedOperationException(); }
    public static void finishAtAndroidExit(Path game, Consumer<String> log) throws IOException { throw new UnsupportedOperationException(); }
}
