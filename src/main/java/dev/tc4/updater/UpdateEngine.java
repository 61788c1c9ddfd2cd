/*
 * Runs one mod update pass for a game directory while holding the updater lock. It reads the
 * launch configuration, recovers earlier transaction batches, and fetches the release catalog,
 * falling back to a cached whitelist when that fails. It then scans the mods folder and plans
 * approved, automatic, community and first-install downloads. The planned downloads are shown
 * through a Window, whose commit callback runs apply; apply verifies each file, checks
 * dependencies and commits one batch. start returns a Session that keeps the lock until it is
 * closed, while run closes it at once. Failures that must halt the game become StartupBlocked;
 * other update failures become a zero-count Result.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.tc4.download.DownloadPreferences;
import dev.tc4.download.DownloadQueue;
import dev.tc4.download.ManualLink;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

/**
 * Holds the release source, the log sink and an optional window. When the window is null, nothing
 * is downloaded in this pass: planned downloads are only logged, and pending first installs block
 * startup.
 */
public final class UpdateEngine {
    /**
     * The updater's own modid. Its release is sorted last in apply and staged as a self-update
     * instead of being committed in the batch. It is the only modid whose JAR may be an
     * early-service JAR.
     */
    public static final String SELF = "thaumcraftupdater";
    /**
     * These ids are never accepted as explicit install requests when the catalog is unreachable.
     * They are also stripped from the cached whitelist in cachedManaged.
     */
    public static final Set<String> EXCLUDED = Set.of("thaumicjourney", "thaumicexpedition");
    private final ReleaseApi api;
    private final Consumer<String> log;
    private final Window window;

    /**
     * Accepts a lowercase letter followed by 1 to 63 lowercase letters, digits or underscores, so
     * 2 to 64 characters in total. For example "tc4" passes, while "a", "Thaum" and null fail.
     */
    public static boolean validModid(String modid) {
        return modid != null && modid.matches("[a-z][a-z0-9_]{1,63}");
    }

    /**
     * Callback that the window runs when the user chooses to continue. An IOException thrown from
     * it aborts that step, and the callers turn it into StartupBlocked.
     */
    public interface Commit {
        void run() throws IOException;
    }

    /**
     * show displays a download queue and may run the commit callback. By default approve returns
     * canPrompt, so a window that cannot prompt declines every ASK-mode update.
     */
    public interface Window {
        void show(DownloadQueue queue, Commit commit) throws IOException;

        default boolean canPrompt() {
            return true;
        }

        default boolean approve(String modid, String installed, ReleaseApi.Release release) throws IOException {
            return canPrompt();
        }
    }

    public UpdateEngine(ReleaseApi api, Consumer<String> log, Window window) {
        this.api = api;
        this.log = log;
        this.window = window;
    }

    /**
     * Opens a session and closes it right away, so the lock is held only for this pass. If the
     * lock cannot be released, the result is replaced by StartupBlocked.
     */
    public Result run(Path game, Context launch) {
        try (Session session = start(game, launch)) {
            return session.result();
        } catch (IOException error) {
            throw new UpdateTransaction.StartupBlocked("Cannot release updater lock", error);
        }
    }

    /**
     * Steps run in a fixed order: lock, read config, recover, clean up completed batches, then
     * update. Config read errors are held back until recover and cleanupCompleted have run, so
     * interrupted batches are handled even when the config is unreadable. The error is then
     * rethrown into the skip branch below.
     */
    public Session start(Path game, Context launch) {
        UpdateTransaction tx = new UpdateTransaction(game);
        UpdateTransaction.Guard guard = null;
        try {
            guard = tx.lock();
            UpdaterConfig config = null;
            IOException configError = null;
            try {
                config = UpdaterConfig.forLaunch(game);
            } catch (IOException error) {
                configError = error;
            }
            tx.recover();
            tx.cleanupCompleted(log);
            Result result;
            try {
                if (configError != null) {
                    throw configError;
                }
                result = update(game, launch, tx, config);
                // Reached only when update returns normally. Every path in update that throws
                // restores the pending requests itself instead.
                config.finishRequests(game);
            } catch (UpdateTransaction.StartupBlocked error) {
                throw error;
            } catch (IOException | RuntimeException error) {
                String message = "Update skipped; original mods retained: " + error.getMessage();
                log.accept(message);
                result = new Result(0, message);
            }
            // Self-update is allowed only when the config loaded and the pass covered more than
            // third-party mods.
            return new Session(result, guard, config != null && !config.thirdPartyOnly());
        } catch (IOException | RuntimeException error) {
            if (guard != null) {
                try {
                    guard.close();
                } catch (IOException suppressed) {
                    error.addSuppressed(suppressed);
                }
            }
            if (error instanceof UpdateTransaction.StartupBlocked blocked) {
                throw blocked;
            }
            throw new UpdateTransaction.StartupBlocked("Cannot lock updater state safely", error);
        }
    }

    /**
     * Builds the download plan for one pass. It returns early when every mode is NO and there are
     * no install-once requests and no approvals. Otherwise it hands verified files to apply,
     * either directly or through the window's commit callback.
     */
    private Result update(Path game, Context launch, UpdateTransaction tx, UpdaterConfig config) throws IOException {
        ReviewStore review = new ReviewStore(game, config.baseline(), !config.thirdPartyOnly());
        Path cache = UpdaterConfig.stateDirectory(game, config.baseline());
        boolean all = config.installAll();
        if (config.stableUpdates() == UpdateMode.NO && config.testingUpdates() == UpdateMode.NO
                && config.installOnce().isEmpty() && review.approvals().isEmpty()) {
            return new Result(0, "Automatic updates are disabled");
        }
        log.accept("Checking managed mods in release baseline " + config.baseline()
                + " before Forge mod scanning");
        Set<String> managed;
        Map<String, ReleaseApi.Channels> catalog;
        Set<String> fetchedSeries;
        try {
            // The testing channel is requested only when testingUpdates is not NO. forScope
            // narrows the snapshot to third-party or managed releases, following the config.
            ReleaseApi.Catalog snapshot = api.snapshot(config.baseline(), config.testingUpdates() != UpdateMode.NO)
                    .forScope(config.thirdPartyOnly());
            managed = snapshot.managed();
            catalog = snapshot.releases();
            fetchedSeries = snapshot.seriesIds();
            // The sorted series ids are cached only for full-scope runs. cachedManaged reads them
            // back when a later catalog fetch fails while approvals are pending.
            if (!config.thirdPartyOnly()) {
                FilesSupport.writeAtomic(cache.resolve("managed-modids.json"),
                        new Gson().toJson(fetchedSeries.stream().sorted().toList())
                                .getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException error) {
            // Catalog fetch failed. With install-all set or no approvals pending, first installs
            // may still be resolved by letting the user pick a release page in the window.
            // Otherwise the pass continues with approved downloads only.
            if (all || review.approvals().isEmpty()) {
                if (window != null && !config.installOnce().isEmpty()) {
                    // "*" survives only when installAll is set, and other entries must be valid
                    // and not excluded; duplicates are dropped. For example, ["*", "tc4", "tc4",
                    // "Bad"] with installAll set becomes ["*", "tc4"].
                    List<String> requests = config.installOnce().stream()
                            .filter(item -> "*".equals(item)
                                    && config.installAll()
                                    || validModid(item)
                                    && !EXCLUDED.contains(item))
                            .distinct().toList();
                    // Shared between all request tasks. A catalog found by one task is published
                    // when its prepared step runs, and tasks that download after that reuse it
                    // instead of fetching again.
                    AtomicReference<ReleaseApi.Catalog> prefetched = new AtomicReference<>();
                    ArrayList<DownloadQueue.Task> tasks = new ArrayList<>();
                    List<URI> releasePages = api.catalogLinks(config.baseline());
                    for (String item : requests) {
                        tasks.add(new DownloadQueue.Task() {
                            @Override
                            public DownloadQueue.Item item() {
                                // The "*" row is labelled with the baseline name. Manual pages are
                                // offered only for a single managed modid.
                                boolean all = "*".equals(item);
                                return new DownloadQueue.Item(item, all ? config.baseline() : item,
                                        "等待版本清单 / Waiting for release catalog",
                                        game.resolve("mods").toString(),
                                        config.thirdPartyOnly()
                                                ? DownloadQueue.Kind.THIRD_PARTY_INSTALL
                                                : DownloadQueue.Kind.INSTALL,
                                        releasePages,
                                        ManualLink.ordered(!all && !config.thirdPartyOnly() ? api.manualPages(item) : List.of(), false),
                                        null);
                            }

                            @Override
                            public DownloadQueue.Prepared download(URI uri,
                                                                   DownloadQueue.Progress progress) throws IOException {
                                // uri is the release page chosen in the queue. catalogForPage
                                // loads the catalog for the baseline from that page.
                                ReleaseApi.Catalog found = prefetched.get();
                                if (found == null) {
                                    found = api.catalogForPage(uri, config.baseline(), config.testingUpdates() != UpdateMode.NO);
                                }
                                ReleaseApi.Catalog ready = found;
                                // The prepared step only stores the catalog for the rest of the
                                // pass; it writes no file.
                                return () -> {
                                    prefetched.set(ready);
                                    return "";
                                };
                            }
                        });
                    }
                    LinkedHashSet<String> skipped = new LinkedHashSet<>();
                    if (!tasks.isEmpty()) {
                        try (DownloadQueue queue = new DownloadQueue(tasks)) {
                            // The commit refuses to continue until every task is finished. It
                            // records which requests the user skipped so they can be restored
                            // afterwards.
                            window.show(queue, () -> {
                                if (!queue.ready()) {
                                    throw new IOException("Version check is incomplete");
                                }
                                requests.stream().filter(queue::skipped).forEach(skipped::add);
                            });
                        } catch (IOException | UpdateTransaction.StartupBlocked interrupted) {
                            // On any interruption every request is written back so it is retried
                            // at the next launch, and startup is blocked.
                            config.restoreRequests(game, requests);
                            throw new UpdateTransaction.StartupBlocked("Release catalog check interrupted",
                                    interrupted);
                        }
                    }
                    // Skipped requests are kept for later launches. Skipping "*" also turns off
                    // install-all for this pass.
                    config.restoreRequests(game, skipped);
                    if (skipped.contains("*")) {
                        all = false;
                    }
                    ReleaseApi.Catalog found = prefetched.get();
                    // No catalog arrived, because everything was skipped or handled manually, so
                    // there is nothing further to plan.
                    if (found == null) {
                        return new Result(0, "Manual or skipped first installs");
                    }
                    found = found.forScope(config.thirdPartyOnly());
                    // Managed ids minus the skipped ones, so that install-all and the series
                    // filter do not pick up mods the user skipped.
                    HashSet<String> retained = new HashSet<>(found.managed());
                    retained.removeAll(skipped);
                    managed = Set.copyOf(retained);
                    catalog = found.releases();
                    fetchedSeries = found.seriesIds();
                    fetchedSeries.retainAll(retained);
                } else {
                    // Requests are restored before failing. Startup is blocked only when there is
                    // no window and a real first install is pending. Otherwise the original
                    // IOException reaches start, which logs it and skips the update.
                    config.restoreRequests(game, config.installOnce());
                    if (window == null && (all || config.installOnce().stream()
                            .anyMatch(item -> validModid(item) && !EXCLUDED.contains(item)))) {
                        throw new UpdateTransaction.StartupBlocked(
                                "Cannot resolve required first installs without the release catalog", error);
                    }
                    throw error;
                }
            } else {
                // Approvals are pending and install-all is off. The last cached whitelist decides
                // which approvals still apply, and an empty catalog means no new downloads are
                // planned.
                managed = cachedManaged(cache);
                fetchedSeries = managed;
                catalog = Map.of();
                log.accept("Release check failed; applying previously approved downloads only with the last server whitelist: "
                        + error.getMessage());
            }
        }
        // The series ids decide which scanned jars are managed and which approvals are still
        // allowed.
        final Set<String> series = fetchedSeries;
        Set<String> installRequests = new LinkedHashSet<>();
        // Install-all adds every managed id in sorted order first. The LinkedHashSet keeps that
        // order and drops repeats from installOnce.
        if (all) {
            installRequests.addAll(new TreeSet<>(managed));
        }
        for (String modid : config.installOnce()) {
            // "*" is already handled by the all flag. Ids outside the managed set are logged and
            // dropped.
            if ("*".equals(modid)) {
                continue;
            }
            if (managed.contains(modid)) {
                installRequests.add(modid);
            } else {
                log.accept("Skipping non-whitelisted/excluded installOnce modid: " + modid);
            }
        }
        Path mods = game.resolve("mods");
        // The mods directory is created only when something will be installed; otherwise a missing
        // directory ends the pass.
        if (!Files.exists(mods) && !installRequests.isEmpty()) {
            Files.createDirectory(mods);
        }
        if (!Files.isDirectory(mods)) {
            return new Result(0, "No mods directory");
        }
        Map<String, ReleaseApi.Channels> community = Map.of();
        // The community stable catalog is queried only with a window, full scope, the "default"
        // baseline, and stable updates set to YES, or to ASK when prompts are possible. A failed
        // query is only logged.
        if (window != null && !config.thirdPartyOnly() && "default".equals(config.baseline())
                && (config.stableUpdates() == UpdateMode.YES
                || config.stableUpdates() == UpdateMode.ASK && window.canPrompt())) {
            try {
                community = api.communityStable(managed);
            } catch (IOException error) {
                log.accept("Community stable catalog unavailable: " + error.getMessage());
            }
        }
        Map<String, List<ModMetadata>> managedJarGroups = new LinkedHashMap<>();
        Map<String, List<ModMetadata>> communityJarGroups = new LinkedHashMap<>();
        Set<String> embedded = new HashSet<>();
        Map<String, String> external = new HashMap<>();
        Set<String> installed = new HashSet<>();
        Path metadataCache = game.resolve(".thaumcraftupdater/metadata-cache.json");
        // Every id, embedded or direct, marks the mod as installed. Embedded ids and non-series
        // ids feed external, which keeps the highest version per id. Series ids group jars per
        // modid after regularFile and Version.parse succeed, and a failure of either aborts the
        // pass. Non-series ids found in the community catalog are grouped for community updates.
        for (ModMetadata mod : ModMetadata.scanDirectory(mods, managed, metadataCache)) {
            Path jar = mod.file();
            installed.addAll(mod.mods().keySet());
            installed.addAll(mod.embeddedMods().keySet());
            embedded.addAll(mod.embeddedMods().keySet());
            mod.embeddedMods().forEach((id, version) -> newestExternal(external, id, version));
            for (Map.Entry<String, String> entry : mod.mods().entrySet()) {
                if (series.contains(entry.getKey())) {
                    FilesSupport.regularFile(jar);
                    Version.parse(entry.getValue());
                    managedJarGroups.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(mod);
                } else {
                    newestExternal(external, entry.getKey(), entry.getValue());
                    if (community.containsKey(entry.getKey())) {
                        communityJarGroups.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(mod);
                    }
                }
            }
        }
        Map<String, Installed> installedMods = new LinkedHashMap<>();
        for (Map.Entry<String, List<ModMetadata>> entry : managedJarGroups.entrySet()) {
            String modid = entry.getKey();
            List<ModMetadata> jars = entry.getValue();
            // Sorting highest version first makes index 0 the jar used for comparisons. Every jar
            // in the group stays listed as an original to remove when the mod is updated.
            jars.sort((left, right) -> Version.parse(right.mods().get(modid))
                    .compareTo(Version.parse(left.mods().get(modid))));
            installedMods.put(modid, new Installed(jars.get(0), List.copyOf(jars)));
            if (jars.size() > 1) {
                log.accept("Managed duplicates: " + modid + "; using highest version "
                        + jars.get(0).mods().get(modid) + " from " + jars.get(0).file().getFileName()
                        + "; all " + jars.size() + " files remain unless updated");
            }
        }
        // Install requests for ids already present, including ids found only embedded in other
        // jars, are dropped.
        installRequests.removeIf(modid -> {
            if (installed.contains(modid)) {
                log.accept("Skipping installOnce for already installed modid: " + modid);
                return true;
            }
            return false;
        });
        List<Planned> approved = new ArrayList<>();
        Set<String> applied = new HashSet<>();
        // Each approval takes one of four paths. It is suspended, and kept, when the whitelist no
        // longer lists it. It is removed when a single-mod jar already has the approved version.
        // It is planned when the jar set is unchanged and the approval is newer. Any other case
        // throws and aborts the pass.
        for (ReviewStore.Approval item : review.approvals()) {
            if (!series.contains(item.modid())) {
                log.accept("Previously approved update suspended by server whitelist: " + item.modid());
                continue;
            }
            Installed installedMod = installedMods.get(item.modid());
            if (installedMod != null && installedMod.newest.mods().size() == 1
                    && Version.parse(installedMod.newest.mods().get(item.modid())).equals(Version.parse(item.release().version()))) {
                review.remove(List.of(item.modid()));
                continue;
            }
            // Originals compare the filename and hash of every jar in the group, so any change to
            // those jars since approval voids the approval.
            if (installedMod != null && installedMod.originals().equals(item.originals())
                    && Version.parse(item.release().version())
                    .compareTo(Version.parse(installedMod.newest.mods().get(item.modid()))) > 0) {
                // The staged file is rehashed here, so a file changed after approval is rejected
                // before it is planned.
                requireReplaceable(item.modid(), installedMod);
                Path staged = review.staged(item);
                FilesSupport.regularFile(staged);
                if (!FilesSupport.sha256(staged).equals(item.release().sha256())) {
                    throw new IOException("Approved download checksum mismatch");
                }
                approved.add(new Planned(installedMod, item.release(), item.originals(), staged));
                applied.add(item.modid());
                continue;
            }
            throw new IOException("Approved update no longer matches installed mod: " + item.modid());
        }
        List<Planned> planned = new ArrayList<>();
        for (Map.Entry<String, Installed> entry : installedMods.entrySet()) {
            String modid = entry.getKey();
            Installed mod = entry.getValue();
            ReleaseApi.Channels channels = catalog.get(modid);
            // Mods with no catalog entry, and mods already covered by an approval, are not checked
            // for automatic updates.
            if (channels == null || applied.contains(modid)) {
                continue;
            }
            Version current = Version.parse(mod.newest.mods().get(modid));
            List<ReleaseApi.Release> available = new ArrayList<>();
            if (channels.stable() != null) {
                available.add(channels.stable());
            }
            if (channels.testing() != null) {
                available.add(channels.testing());
            }
            // Candidates are tried highest first, and the first acceptable one wins. For example,
            // with current 1.0, testing 1.2 and stable 1.1: if the mode for 1.2 is NO, that is
            // logged and 1.1 is tried, and 1.1 is chosen if its mode is YES.
            available.sort((left, right) -> Version.parse(right.version()).compareTo(Version.parse(left.version())));
            ReleaseApi.Release release = null;
            for (ReleaseApi.Release candidate : available) {
                Version version = Version.parse(candidate.version());
                // Versions that are not newer than the current one, or that were marked ignored in
                // review, are passed over.
                if (version.compareTo(current) <= 0 || review.ignored(modid, candidate.version())) {
                    continue;
                }
                UpdateMode mode = config.mode(current, version);
                // A declined prompt defers that candidate and tries the next one. With no window,
                // an ASK candidate is selected here but later only logged and dropped.
                if (mode == UpdateMode.ASK && window != null
                        && !window.approve(modid, mod.newest.mods().get(modid), candidate)) {
                    log.accept("Deferring update requiring approval: " + modid + " " + candidate.version());
                    continue;
                }
                if (mode != UpdateMode.NO) {
                    release = candidate;
                    break;
                }
                log.accept("Skipping update by configured policy: " + modid + " " + candidate.version());
            }
            if (release != null) {
                // Throws for multi-mod or early-service jars, which aborts the whole pass instead
                // of skipping this one mod.
                requireReplaceable(modid, mod);
                planned.add(new Planned(mod, release, mod.originals(), null));
            }
        }
        for (Map.Entry<String, List<ModMetadata>> entry : communityJarGroups.entrySet()) {
            String modid = entry.getKey();
            List<ModMetadata> jars = entry.getValue();
            // Community updates touch only single-mod jars that are not early-service jars and
            // whose id is not also embedded in another jar.
            if (embedded.contains(modid) || jars.stream().anyMatch(mod -> mod.mods().size() != 1 || mod.earlyService())) {
                log.accept("Community update skipped for embedded, multi-mod or early-service JAR: " + modid);
                continue;
            }
            ReleaseApi.Release release = community.get(modid).stable();
            DefaultArtifactVersion target = new DefaultArtifactVersion(release.version());
            // Sorted highest first using Maven version ordering. The update goes ahead only when
            // the stable target is strictly newer and, in ASK mode, approved.
            jars.sort(Comparator.comparing((ModMetadata mod) -> new DefaultArtifactVersion(mod.mods().get(modid))).reversed());
            ModMetadata newest = jars.get(0);
            if (target.compareTo(new DefaultArtifactVersion(newest.mods().get(modid))) <= 0
                    || config.stableUpdates() == UpdateMode.ASK
                    && !window.approve(modid, newest.mods().get(modid), release)) {
                continue;
            }
            Installed replacement = new Installed(newest, List.copyOf(jars));
            // Registering the group in installedMods makes the dependency check treat it as
            // replaced. Removing the id from external stops its old version from satisfying
            // dependencies.
            installedMods.put(modid, replacement);
            external.remove(modid);
            planned.add(new Planned(replacement, release, replacement.originals(), null));
        }
        ArrayList<String> unreleased = new ArrayList<>();
        // A first install needs a stable release. Ids without one become unreleased rows that
        // offer only manual links.
        for (String modid : installRequests) {
            ReleaseApi.Channels channels = catalog.get(modid);
            if (channels != null && channels.stable() != null) {
                planned.add(new Planned(null, channels.stable(), List.of(), null));
            } else {
                unreleased.add(modid);
                log.accept("No eligible stable release for installOnce modid: " + modid);
            }
        }
        if (!planned.isEmpty() || !unreleased.isEmpty()) {
            // Without a window nothing can be downloaded, so the links are only logged. Pending
            // first installs are restored and block startup. Otherwise the plan is dropped and
            // only approvals are applied.
            if (window == null) {
                for (Planned item : planned) {
                    log.accept("A download requires the startup GUI: " + item.release.modid() + " "
                            + api.links(item.release));
                }
                if (!installRequests.isEmpty()) {
                    config.restoreRequests(game, installRequests);
                    throw new UpdateTransaction.StartupBlocked(
                            "Required first installs need a client download window or manual installation in " + mods
                                    + ": " + String.join(", ", installRequests));
                }
                planned.clear();
                unreleased.clear();
            }
        }
        if (planned.isEmpty() && unreleased.isEmpty()) {
            // Nothing needs downloading, so approved staged files go straight to apply.
            return approved.isEmpty() ? new Result(0, "No downloads for this launch")
                    : apply(game, launch, tx, review, installedMods, external, applied, approved);
        }
        // Temporary download area under the updater state directory. The finally block below
        // removes the regular files at its top level and then the directory itself.
        Path work = Files.createTempDirectory(game.resolve(".thaumcraftupdater"), "download-");
        Result startupDownloadResult;
        try {
            LinkedHashMap<Planned, ModDownload> tasks = new LinkedHashMap<>();
            for (Planned item : planned) {
                ReleaseApi.Release release = item.release;
                ReleaseApi.Channels channels = catalog.getOrDefault(release.modid(), community.get(release.modid()));
                // Managed releases take their channel name from the catalog, and community updates
                // take theirs from the community catalog. The Chinese download preference is
                // consulted only when the release has manual pages.
                ModDownload task = new ModDownload(api, release, channels.name(),
                        item.installed == null ? null : item.installed.newest.mods().get(release.modid()),
                        work, mods,
                        !release.manualPages().isEmpty() && DownloadPreferences.chinese(game));
                tasks.put(item, task);
            }
            ArrayList<DownloadQueue.Task> allTasks = new ArrayList<>(tasks.values());
            // These tasks exist only to show manual links; their download step always fails.
            for (String modid : unreleased) {
                allTasks.add(new DownloadQueue.Task() {
                    @Override
                    public DownloadQueue.Item item() {
                        return new DownloadQueue.Item(modid, modid, "暂无稳定版 / No stable release",
                                mods.toString(), DownloadQueue.Kind.INSTALL, List.of(),
                                ManualLink.ordered(api.manualPages(modid), false), null);
                    }

                    @Override
                    public DownloadQueue.Prepared download(URI uri, DownloadQueue.Progress progress) throws IOException {
                        throw new IOException("No published stable version for " + modid);
                    }
                });
            }
            DownloadQueue queue = new DownloadQueue(allTasks);
            try (queue) {
                Result[] holder = new Result[1];
                // Runs when the user continues, and requires every task to be finished. It
                // combines the approved items with the downloads that were not skipped, restores
                // skipped first installs, then applies the result.
                window.show(queue, () -> {
                    if (!queue.ready()) {
                        throw new IOException("Downloads are incomplete");
                    }
                    ArrayList<Planned> finals = new ArrayList<>(approved);
                    for (Map.Entry<Planned, ModDownload> entry : tasks.entrySet()) {
                        Planned item = entry.getKey();
                        ModDownload task = entry.getValue();
                        ReleaseApi.Release release = item.release;
                        if (queue.skipped(release.modid())) {
                            continue;
                        }
                        // The release details that the task verified replace the catalog entry
                        // from here on.
                        release = task.verifiedRelease();
                        ArrayList<UpdateTransaction.Original> originals = new ArrayList<>(item.originals);
                        // When the download was placed directly in mods, that file becomes an
                        // original. Earlier originals with the same name, or that no longer exist,
                        // are dropped, and the new file is recorded with the release hash.
                        if (task.inMods() != null) {
                            String filename = task.inMods().getFileName().toString();
                            originals.removeIf(original -> original.filename().equals(filename)
                                    || !Files.exists(mods.resolve(original.filename())));
                            originals.add(new UpdateTransaction.Original(filename, release.sha256()));
                        }
                        finals.add(new Planned(item.installed, release, List.copyOf(originals), task.staged()));
                    }
                    LinkedHashSet<String> manualRequests = new LinkedHashSet<>();
                    unreleased.stream().filter(queue::skipped).forEach(manualRequests::add);
                    // Skipped first installs and skipped unreleased ids are restored for the next
                    // launch; skipped updates of installed mods are not.
                    for (Planned item : tasks.keySet()) {
                        if (item.installed == null && queue.skipped(item.release.modid())) {
                            manualRequests.add(item.release.modid());
                        }
                    }
                    config.restoreRequests(game, manualRequests);
                    holder[0] = finals.isEmpty()
                            ? new Result(0, "Downloads skipped for this launch")
                            : apply(game, launch, tx, review, installedMods, external, applied, finals);
                });
                // A null result means the window returned without running the commit, so startup
                // blocks.
                if (holder[0] == null) {
                    throw new UpdateTransaction.StartupBlocked("Startup download window closed before continuing");
                }
                startupDownloadResult = holder[0];
            } finally {
                // Waits for the queue's workers so the temporary directory is not cleaned while
                // they still use it.
                queue.awaitWorkers();
            }
        } catch (UpdateTransaction.StartupBlocked error) {
            // On any failure the first-install requests are written back before startup is
            // blocked.
            config.restoreRequests(game, installRequests);
            throw error;
        } catch (IOException error) {
            config.restoreRequests(game, installRequests);
            throw new UpdateTransaction.StartupBlocked("Cannot complete startup downloads", error);
        } finally {
            // Cleanup runs on success and on failure alike.
            try (Stream<Path> stream = Files.list(work)) {
                for (Path path : stream.toList()) {
                    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(path);
                    }
                }
            }
            Files.deleteIfExists(work);
        }
        return startupDownloadResult;
    }

    /**
     * Copies every prepared file into a new transaction batch and rechecks its hash and identity.
     * It then checks dependencies, stages any self-update and commits the other files together.
     * Staged copies are discarded in finally whatever the outcome.
     */
    private Result apply(Path game, Context launch, UpdateTransaction tx, ReviewStore review,
                         Map<String, Installed> installed, Map<String, String> external,
                         Set<String> approved, List<Planned> planned) throws IOException {
        // false sorts before true, so SELF items go last while the others keep their order. For
        // example, [self, a, b] becomes [a, b, self].
        planned.sort(Comparator.comparing(item -> item.release.modid().equals(SELF)));
        Path dir = tx.newBatch();
        List<UpdateTransaction.Entry> entries = new ArrayList<>();
        Map<Path, ModMetadata> replacedMetadata = new LinkedHashMap<>();
        List<ModMetadata> addedMetadata = new ArrayList<>();
        List<ModMetadata> selfMetadata = new ArrayList<>();
        Planned selfUpdate = null;
        UpdateTransaction.Entry selfEntry = null;
        Path selfStaged = null;
        try {
            for (int index = 0; index < planned.size(); index++) {
                Planned item = planned.get(index);
                Path staged = UpdateTransaction.staged(dir, index);
                // Hashing the copy rather than the source catches any change between download and
                // commit.
                Files.copy(item.prepared, staged);
                String hash = FilesSupport.sha256(staged);
                if (!hash.equals(item.release.sha256())) {
                    throw new IOException("Prepared file changed before commit");
                }
                ModMetadata downloaded = ModMetadata.read(staged);
                requireCandidate(downloaded, item.release);
                // A new third-party jar must not bring any id that is already installed directly
                // or embedded.
                if (item.release.thirdParty() && item.installed == null) {
                    for (String id : downloaded.mods().keySet()) {
                        if (external.containsKey(id) || installed.containsKey(id)) {
                            throw new IOException("Third-party JAR conflicts with an installed mod: " + id);
                        }
                    }
                }
                UpdateTransaction.Entry entry = transactionEntry(item.originals, item.release);
                if (item.release.modid().equals(SELF)) {
                    selfUpdate = item;
                    selfEntry = entry;
                    selfStaged = staged;
                    selfMetadata.add(downloaded);
                } else if (item.installed == null) {
                    addedMetadata.add(downloaded);
                    entries.add(entry);
                } else {
                    replacedMetadata.put(item.installed.newest.file(), downloaded);
                    entries.add(entry);
                }
            }
            // The distinct newest jar of every installed group. checkDependencies swaps in
            // replacements by file path.
            List<ModMetadata> remaining = installed.values().stream()
                    .map(item -> item.newest)
                    .distinct()
                    .toList();
            // The updater's own dependencies are checked first against the current mods with
            // nothing replaced. A second check then covers all changes together.
            if (!selfMetadata.isEmpty()) {
                checkDependencies(remaining, Map.of(), List.of(), selfMetadata, external, launch);
            }
            checkDependencies(remaining, replacedMetadata, addedMetadata, selfMetadata, external, launch);
            if (selfUpdate != null) {
                // The self-update is staged outside the batch and its staged copy deleted, so it
                // is not counted in entries.
                SelfUpdate.stage(game, selfUpdate.release.version(), selfEntry, selfStaged);
                Files.delete(selfStaged);
                log.accept("Self-update prepared: " + selfUpdate.release.version()
                        + "; applies after game exit, effective next launch");
            }
            if (!entries.isEmpty()) {
                // Only non-self entries are committed. A pass with only a self-update commits no
                // batch.
                tx.commit(dir, entries);
            }
            // The mods are already committed at this point, so a failure to clear approvals is
            // only logged.
            if (!approved.isEmpty()) {
                try {
                    review.remove(approved);
                } catch (IOException cleanup) {
                    log.accept("Approved queue cleanup deferred: " + cleanup.getMessage());
                }
            }
            for (Planned item : planned) {
                if (!item.release.modid().equals(SELF)) {
                    log.accept(item.installed == null
                            ? "Installed " + item.release.modid() + " " + item.release.version()
                            : "Updated " + item.release.modid() + " "
                            + item.installed.newest.mods().get(item.release.modid()) + " -> "
                            + item.release.version() + "; removed " + item.originals.size() + " old JAR(s)");
                }
            }
            // The count covers committed entries only, not the self-update.
            return new Result(entries.size(),
                    "Updated/installed " + entries.size() + " mod(s) for this launch"
                            + (selfUpdate == null ? "" : "; self-update staged for the next launch"));
        } finally {
            // planned.size matches every staged index used above, so each staged slot is covered.
            tx.discardStaged(dir, planned.size(), log);
            tx.cleanupCompleted(log);
        }
    }

    /**
     * The first original becomes the primary replaced file, by name and hash, and the rest are
     * listed as extra removals. With no originals the entry is a pure install with null old
     * fields. For example, originals [a.jar, b.jar] give an entry that replaces a.jar and also
     * removes b.jar.
     */
    static UpdateTransaction.Entry transactionEntry(List<UpdateTransaction.Original> originals,
                                                    ReleaseApi.Release release) {
        UpdateTransaction.Original original = originals.isEmpty() ? null : originals.get(0);
        return new UpdateTransaction.Entry(
                original == null ? null : original.filename(),
                release.filename(),
                original == null ? null : original.hash(),
                release.sha256(),
                originals.isEmpty() ? List.of() : originals.subList(1, originals.size()));
    }

    /**
     * Every jar in the group must hold exactly one mod. Early-service jars are allowed only when
     * the replacement is SELF.
     */
    private static void requireReplaceable(String replacementModid, Installed installedMod) throws IOException {
        for (ModMetadata metadata : installedMod.all) {
            if (metadata.mods().size() != 1
                    || (metadata.earlyService() && !replacementModid.equals(SELF))) {
                throw new IOException("Cannot replace multi-mod/early-service JAR: " + metadata.file());
            }
        }
    }

    /**
     * A third-party release must declare exactly the jar's id-to-version map. A managed release
     * needs the same id set, with only the main id's version compared through Version.parse.
     * Early-service jars are accepted only for SELF.
     */
    static void requireCandidate(ModMetadata metadata, ReleaseApi.Release release) throws IOException {
        HashMap<String, String> required = new HashMap<>(release.additionalMods());
        required.put(release.modid(), release.version());
        boolean ok = release.thirdParty()
                ? metadata.mods().equals(required)
                : metadata.mods().keySet().equals(required.keySet())
                && Version.parse(metadata.mods().get(release.modid())).equals(Version.parse(release.version()));
        if (!ok || metadata.earlyService() && !release.modid().equals(SELF)) {
            throw new IOException("Downloaded JAR identity/early-service mismatch: " + release.modid());
        }
    }

    /**
     * Validates a downloaded updater jar as if it were the only added mod. Everything in mods,
     * direct or embedded, only contributes versions, so only the candidate's own dependencies are
     * checked.
     */
    static void checkSelfCandidate(Path game, ReleaseApi.Release release, Path staged, Context launch)
            throws IOException {
        ModMetadata metadata = ModMetadata.read(staged);
        requireCandidate(metadata, release);
        Map<String, String> external = new HashMap<>();
        Path modsDir = game.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            for (ModMetadata mod : ModMetadata.scanDirectory(modsDir, Set.of(),
                    game.resolve(".thaumcraftupdater/metadata-cache.json"))) {
                mod.mods().forEach((id, version) -> newestExternal(external, id, version));
                mod.embeddedMods().forEach((id, version) -> newestExternal(external, id, version));
            }
        }
        checkDependencies(List.of(), Map.of(), List.of(metadata), List.of(), external, launch);
    }

    /**
     * Keeps the higher Maven version per id; ties keep the existing value and null versions are
     * ignored. For example, "1.2" followed by "1.10" keeps "1.10".
     */
    private static void newestExternal(Map<String, String> map, String id, String versionText) {
        if (versionText == null) {
            return;
        }
        map.merge(id, versionText, (left, right) ->
                new DefaultArtifactVersion(left).compareTo(new DefaultArtifactVersion(right)) >= 0 ? left : right);
    }

    /**
     * Reads the cached whitelist through readBounded with a 64 KiB limit. Any element that is not
     * a valid modid string rejects the whole cache, and excluded ids are removed from the result.
     */
    private static Set<String> cachedManaged(Path cache) throws IOException {
        Path file = cache.resolve("managed-modids.json");
        FilesSupport.regularFile(file);
        HashSet<String> result = new HashSet<>();
        try (InputStream in = Files.newInputStream(file)) {
            for (JsonElement element : JsonParser.parseString(
                    new String(FilesSupport.readBounded(in, 64 * 1024), StandardCharsets.UTF_8)).getAsJsonArray()) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() || !validModid(element.getAsString())) {
                    throw new IOException("Invalid cached whitelist");
                }
                result.add(element.getAsString());
            }
        }
        result.removeAll(EXCLUDED);
        return result;
    }

    /**
     * Builds a version map from the external versions, then merges embedded ids by highest
     * version. Direct ids of the final mod set overwrite those entries, and minecraft and forge
     * come from the launch. Updater jars join after the map is built, so their own ids do not
     * satisfy dependencies. A missing mandatory target fails, a blank range accepts any version,
     * and otherwise a Maven range is required: "[1.2,)" with 1.1 present fails.
     */
    private static void checkDependencies(List<ModMetadata> installed, Map<Path, ModMetadata> replaced,
                                          List<ModMetadata> added, List<ModMetadata> updater,
                                          Map<String, String> newest, Context launch) throws IOException {
        Map<String, String> versions = new HashMap<>(newest);
        HashSet<String> changed = new HashSet<>();
        replaced.values().forEach(mod -> changed.addAll(mod.mods().keySet()));
        added.forEach(mod -> changed.addAll(mod.mods().keySet()));
        updater.forEach(mod -> changed.addAll(mod.mods().keySet()));
        List<ModMetadata> finalMods = new ArrayList<>(installed.stream()
                .map(mod -> replaced.getOrDefault(mod.file(), mod)).toList());
        finalMods.addAll(added);
        for (ModMetadata mod : finalMods) {
            mod.embeddedMods().forEach((id, version) -> newestExternal(versions, id, version));
        }
        for (ModMetadata mod : finalMods) {
            versions.putAll(mod.mods());
        }
        versions.put("minecraft", launch.minecraft);
        versions.put("forge", launch.forge);
        finalMods.addAll(updater);
        for (ModMetadata mod : finalMods) {
            for (ModMetadata.Dependency dep : mod.dependencies()) {
                // A dependency is skipped when neither its owner nor its target changed, or when
                // its side is neither BOTH nor the launch side.
                if (!changed.contains(dep.owner()) && !changed.contains(dep.modid())
                        || !dep.side().equals("BOTH") && !dep.side().equals(launch.side)) {
                    continue;
                }
                String present = versions.get(dep.modid());
                if (present == null) {
                    if (dep.mandatory()) {
                        throw new IOException("Missing required dependency " + dep.modid() + " for " + dep.owner());
                    }
                    continue;
                }
                if (dep.range().isBlank()) {
                    continue;
                }
                try {
                    if (!VersionRange.createFromVersionSpec(dep.range()).containsVersion(new DefaultArtifactVersion(present))) {
                        throw new IOException("Dependency conflict: " + dep.owner() + " needs " + dep.modid() + " "
                                + dep.range() + ", found " + present);
                    }
                } catch (InvalidVersionSpecificationException error) {
                    throw new IOException("Invalid dependency version range", error);
                }
            }
        }
    }

    /**
     * updated is the number of committed batch entries, so a staged self-update is not counted.
     */
    public record Result(int updated, String message) {
    }

    /**
     * newest supplies versions for comparisons, and all lists every jar to remove. originals
     * rehashes each jar at call time, so it reflects the current files.
     */
    private record Installed(ModMetadata newest, List<ModMetadata> all) {
        List<UpdateTransaction.Original> originals() throws IOException {
            List<UpdateTransaction.Original> result = new ArrayList<>();
            for (ModMetadata metadata : all) {
                FilesSupport.regularFile(metadata.file());
                result.add(new UpdateTransaction.Original(
                        FilesSupport.localFilename(metadata.file().getFileName().toString()),
                        FilesSupport.sha256(metadata.file())));
            }
            return List.copyOf(result);
        }
    }

    /**
     * A null installed marks a first install. prepared is the verified download, and it is null
     * until a download has finished.
     */
    private record Planned(Installed installed, ReleaseApi.Release release,
                           List<UpdateTransaction.Original> originals, Path prepared) {
    }

    /**
     * side is compared against each dependency's side, and a dependency marked BOTH applies on
     * every side.
     */
    public record Context(String minecraft, String forge, String side) {
    }

    /**
     * Keeps the updater lock until close. The two-argument constructor allows self-update by
     * default.
     */
    public record Session(Result result, UpdateTransaction.Guard guard, boolean allowSelfUpdate) implements AutoCloseable {
        public Session(Result result, UpdateTransaction.Guard guard) {
            this(result, guard, true);
        }

        @Override
        public void close() throws IOException {
            guard.close();
        }
    }
}
