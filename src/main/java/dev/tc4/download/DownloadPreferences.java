package dev.tc4.download;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Preferences read from the game's own settings. */
public final class DownloadPreferences {
	private DownloadPreferences() {}
	/** True when the game's options.txt selects a Chinese language (lang:zh_...). */
	public static boolean chinese(Path game) {
		try { return Files.readAllLines(game.resolve("options.txt")).stream().anyMatch(line -> line.strip().startsWith("lang:zh_")); }
		catch (IOException | RuntimeException unreadable) { return false; }
	}
}
