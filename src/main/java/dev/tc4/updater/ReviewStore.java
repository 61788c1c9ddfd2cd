package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

/** SKELETON: to be filled. */
public final class ReviewStore {
    public record Approval(String modid, ReleaseApi.Release release, List<UpdateTransaction.Original> originals) {
    }

    public ReviewStore(Path game, String baseline, boolean enabled) throws IOException { }
    public List<Approval> approvals() { throw new UnsupportedOperationException(); }
    public boolean ignored(String modid, String version) { throw new UnsupportedOperationException(); }
    public Path staged(Approval approval) throws IOException { throw new UnsupportedOperationException(); }
    public void remove(Collection<String> modids) throws IOException { throw new UnsupportedOperationException(); }
}
