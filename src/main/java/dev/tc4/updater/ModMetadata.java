package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** SKELETON: to be filled. */
public record ModMetadata(Path file, Map<String, String> mods, Map<String, String> embeddedMods,
                          List<Dependency> dependencies, boolean earlyService) {
    public record Dependency(String owner, String modid, boolean mandatory, String range, String side) {
    }

    public static ModMetadata read(Path jar) throws IOException { throw new UnsupportedOperationException(); }
    public static List<ModMetadata> scanDirectory(Path dir, Set<String> managed, Path cacheFile) throws IOException { throw new UnsupportedOperationException(); }
}
