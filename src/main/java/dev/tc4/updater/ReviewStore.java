package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Approved updates and ignored versions from review.json in the baseline's state directory. */
public final class ReviewStore {
    public record Approval(String modid, ReleaseApi.Release release, List<UpdateTransaction.Original> originals) {
    }

    private record Review(List<Approval> approved, Map<String, List<String>> ignored) {
    }

    private final Path dir;
    private final List<Approval> approved = new ArrayList<>();
    private Map<String, List<String>> ignored = Map.of();

    public ReviewStore(Path game, String baseline, boolean enabled) throws IOException {
        dir = enabled ? UpdaterConfig.stateDirectory(game, baseline) : null;
        if (dir == null || !Files.exists(dir.resolve("review.json"))) {
            return;
        }
        // A null where a value is required (review == null, a null approval...) is malformed too.
        try {
            Review review = new Gson().fromJson(Files.readString(dir.resolve("review.json")), Review.class);
            ignored = Objects.requireNonNullElse(review.ignored(), ignored);
            for (Approval item : Objects.requireNonNullElse(review.approved(), List.<Approval>of())) {
                ReleaseApi.Release r = item.release();
                // Missing lists and maps read as empty, as in the catalog.
                approved.add(new Approval(Objects.requireNonNull(item.modid()), new ReleaseApi.Release(r.modid(),
                        r.version(), r.filename(), r.sha256(), r.urls() == null ? List.of() : r.urls(), r.thirdParty(),
                        r.additionalMods() == null ? Map.of() : r.additionalMods(),
                        r.manualPages() == null ? List.of() : r.manualPages()), List.copyOf(item.originals())));
            }
        } catch (JsonParseException | NullPointerException error) {
            throw new IOException("Invalid review.json: " + error.getMessage(), error);
        }
    }

    /** A copy, so the caller may remove approvals while iterating. */
    public List<Approval> approvals() {
        return List.copyOf(approved);
    }

    public boolean ignored(String modid, String version) {
        List<String> versions = ignored.get(modid);
        return versions != null && versions.contains(version);
    }

    public Path staged(Approval approval) throws IOException {
        return dir.resolve("approved").resolve(FilesSupport.localFilename(approval.release().filename()));
    }

    /** The file is rewritten before the jars are deleted, so no approval is left without its jar. */
    public void remove(Collection<String> modids) throws IOException {
        List<Approval> dropped = approved.stream().filter(item -> modids.contains(item.modid())).toList();
        if (dropped.isEmpty()) {
            return;
        }
        approved.removeAll(dropped);
        FilesSupport.writeAtomic(dir.resolve("review.json"),
                new Gson().toJson(new Review(approved, ignored)).getBytes(StandardCharsets.UTF_8));
        for (Approval item : dropped) {
            Files.deleteIfExists(staged(item));
        }
    }
}
