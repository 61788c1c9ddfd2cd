/*
 * Window for Android launchers, picked when ANDROID_ROOT or ANDROID_DATA is set. It never prompts
 * and runs the download queue without a window before committing.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.util.Map;

/** Unattended downloads for Android launchers, which cannot show a window. */
final class AndroidDownloads implements UpdateEngine.Window {
    static boolean detected(Map<String, String> env) {
        return env.containsKey("ANDROID_ROOT") || env.containsKey("ANDROID_DATA");
    }

    @Override
    public boolean canPrompt() {
        return false;
    }

    @Override
    public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException {
        queue.runWithoutWindow();
        commit.run();
    }
}
