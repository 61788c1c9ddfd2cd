package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

/** SKELETON: to be filled. */
public final class UpdaterConfig {
    public static UpdaterConfig forLaunch(Path game) throws IOException { throw new UnsupportedOperationException(); }
    public static Path stateDirectory(Path game, String baseline) throws IOException { throw new UnsupportedOperationException(); }
    public String baseline() { throw new UnsupportedOperationException(); }
    public UpdateMode stableUpdates() { throw new UnsupportedOperationException(); }
    public UpdateMode testingUpdates() { throw new UnsupportedOperationException(); }
    public List<String> installOnce() { throw new UnsupportedOperationException(); }
    public boolean installAll() { throw new UnsupportedOperationException(); }
    public boolean thirdPartyOnly() { throw new UnsupportedOperationException(); }
    public UpdateMode mode(Version current, Version candidate) { throw new UnsupportedOperationException(); }
    public void restoreRequests(Path game, Collection<String> requests) throws IOException { throw new UnsupportedOperationException(); }
    public void finishRequests(Path game) throws IOException { throw new UnsupportedOperationException(); }
}
