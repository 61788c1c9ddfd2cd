package dev.tc4.updater.bootstrap;

import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.util.Map;

/** SKELETON: to be filled. */
final class AndroidDownloads implements UpdateEngine.Window {
    static boolean detected(Map<String, String> env) { throw new UnsupportedOperationException(); }
    @Override public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException { throw new UnsupportedOperationException(); }
}
