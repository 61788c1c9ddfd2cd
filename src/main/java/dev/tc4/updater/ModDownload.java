package dev.tc4.updater;

import dev.tc4.download.DownloadQueue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

/** SKELETON: to be filled. */
final class ModDownload implements DownloadQueue.Task {
    ModDownload(ReleaseApi api, ReleaseApi.Release release, String name, String installedVersion, Path work, Path mods, boolean chinese) { }
    @Override public DownloadQueue.Item item() { throw new UnsupportedOperationException(); }
    @Override public DownloadQueue.Prepared download(URI link, DownloadQueue.Progress progress) throws IOException { throw new UnsupportedOperationException(); }
    @Override public DownloadQueue.Prepared dropped(DownloadQueue.DroppedFile file) throws IOException { throw new UnsupportedOperationException(); }
    Path staged() { throw new UnsupportedOperationException(); }
    ReleaseApi.Release verifiedRelease() { throw new UnsupportedOperationException(); }
    Path inMods() { throw new UnsupportedOperationException(); }
}
