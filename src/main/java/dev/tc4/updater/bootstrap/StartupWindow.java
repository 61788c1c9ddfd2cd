package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.nio.file.Path;

/** SKELETON: to be filled. */
final class StartupWindow implements UpdateEngine.Window {
    StartupWindow(Path game, IEnvironment environment, String forge) { }
    @Override public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException { throw new UnsupportedOperationException(); }
}
