/*
 * Loads config/thaumcraftupdater.json once at launch through Gson, with field initializers as
 * defaults, validates it, and exposes the per-channel update modes and the installOnce request
 * list. restoreRequests() and finishRequests() later re-read the file as it is at that moment,
 * change only its installOnce array, and write it back only when something changed. Names passed
 * to restoreRequests() are kept in restored, so finishRequests() spares them.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** config/thaumcraftupdater.json as read at launch; missing = defaults. */
public final class UpdaterConfig {
    /**
     * Gson builds the object through the private no-argument constructor, so these initializers
     * stay wherever the file lacks the key.
     */
    private String baseline = "default";
    private UpdateMode stableUpdates = UpdateMode.YES;
    private UpdateMode testingUpdates = UpdateMode.NO;
    private List<String> installOnce = new ArrayList<>();
    private boolean thirdPartyOnly;
    /**
     * transient, so Gson neither reads nor writes it; it only collects names from
     * restoreRequests().
     */
    private transient Set<String> restored = new HashSet<>();

    private UpdaterConfig() {
    }

    public static UpdaterConfig forLaunch(Path game) throws IOException {
        UpdaterConfig config;
        try {
            // read() always supplies an installOnce array, so installOnce is never null after
            // parsing.
            config = new Gson().fromJson(read(game), UpdaterConfig.class);
        } catch (JsonParseException error) {
            throw new IOException("Invalid updater config: " + error.getMessage(), error);
        }
        // Rejects explicit nulls, including an enum value Gson could not map. The baseline may
        // contain only letters, digits, ".", "_" and "-", and may not be "." or "..". For example,
        // "default" passes, while "../x" and ".." fail, so the baseline works as one folder name
        // in stateDirectory().
        if (config.stableUpdates == null || config.testingUpdates == null || config.installOnce.contains(null)
                || config.baseline == null || !config.baseline.matches("(?!\\.\\.?$)[A-Za-z0-9._-]+")) {
            throw new IOException("Invalid updater config");
        }
        return config;
    }

    public static Path stateDirectory(Path game, String baseline) throws IOException {
        return Files.createDirectories(game.resolve(".thaumcraftupdater").resolve(baseline));
    }

    public String baseline() {
        return baseline;
    }

    public UpdateMode stableUpdates() {
        return stableUpdates;
    }

    public UpdateMode testingUpdates() {
        return testingUpdates;
    }

    public List<String> installOnce() {
        return installOnce;
    }

    public boolean installAll() {
        // A "*" entry in installOnce requests everything.
        return installOnce.contains("*");
    }

    public boolean thirdPartyOnly() {
        return thirdPartyOnly;
    }

    public UpdateMode mode(Version current, Version candidate) {
        // Any candidate with a pre-release suffix uses the testing mode, and all others use the
        // stable mode. For example, 2.0-beta gives testingUpdates and 2.0 gives stableUpdates.
        return candidate.prerelease() != null ? testingUpdates : stableUpdates;
    }

    /** Keeps these pending: finishRequests spares them, and the file gets back any it lacks. */
    public void restoreRequests(Path game, Collection<String> requests) throws IOException {
        // Recorded before the file edit, so finishRequests() spares these names even if the write
        // fails.
        restored.addAll(requests);
        // distinct() plus the contains filter add each missing name only once. addAll reports
        // whether anything was added, and edit() writes only then.
        edit(game, list -> list.asList().addAll(requests.stream().distinct().map(JsonPrimitive::new)
                .filter(item -> !list.contains(item)).toList()));
    }

    /** Drops the requests read at launch, except restored ones, from the file as it is now. */
    public void finishRequests(Path game) throws IOException {
        // Without a file there is nothing to drop, and no file gets created.
        if (Files.exists(file(game))) {
            // Removes only string entries that were read at launch, so names another writer added
            // to the file since then survive.
            edit(game, list -> list.asList().removeIf(item -> item.isJsonPrimitive()
                    && installOnce.contains(item.getAsString()) && !restored.contains(item.getAsString())));
        }
    }

    private static Path file(Path game) {
        return game.resolve("config").resolve("thaumcraftupdater.json");
    }

    private static JsonObject read(Path game) throws IOException {
        try {
            // A missing file is treated as an empty object, so all defaults apply.
            JsonObject json = Files.exists(file(game))
                    ? JsonParser.parseString(Files.readString(file(game))).getAsJsonObject() : new JsonObject();
            if (!json.has("installOnce")) {
                json.add("installOnce", new JsonArray());
            }
            // Called only for its check: a non-array installOnce throws IllegalStateException,
            // which becomes an IOException.
            json.get("installOnce").getAsJsonArray();
            return json;
        } catch (JsonParseException | IllegalStateException error) {
            throw new IOException("Invalid updater config: " + error.getMessage(), error);
        }
    }

    /** Writes only when the change reports true. */
    private static void edit(Path game, Predicate<JsonArray> change) throws IOException {
        JsonObject json = read(game);
        if (change.test(json.getAsJsonArray("installOnce"))) {
            // Pretty printing and disabled HTML escaping keep characters such as "<" and "="
            // readable in the rewritten file.
            FilesSupport.writeAtomic(file(game), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }
}
