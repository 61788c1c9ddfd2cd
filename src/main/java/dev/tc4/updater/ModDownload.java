package dev.tc4.updater;

import dev.tc4.download.DownloadQueue;
import dev.tc4.download.ManualLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Downloads or accepts a dropped release jar and keeps it, verified, as a staged file in the work folder. */
final class ModDownload implements DownloadQueue.Task {
    private final ReleaseApi api;
    private final ReleaseApi.Release release;
    private final String name;
    private final String installedVersion;
    private final Path work;
    private final Path mods;
    private final boolean chinese;
    private Path staged;
    private ReleaseApi.Release verified;
    private Path inMods;

    ModDownload(ReleaseApi api, ReleaseApi.Release release, String name, String installedVersion, Path work, Path mods, boolean chinese) {
        this.api = api;
        this.release = release;
        this.name = name;
        this.installedVersion = installedVersion;
        this.work = work;
        this.mods = mods;
        this.chinese = chinese;
    }

    @Override
    public DownloadQueue.Item item() {
        return new DownloadQueue.Item(release.modid(), name,
                installedVersion == null ? release.version() : installedVersion + " -> " + release.version(),
                mods.toString(), installedVersion != null ? DownloadQueue.Kind.UPDATE
                : release.thirdParty() ? DownloadQueue.Kind.THIRD_PARTY_INSTALL : DownloadQueue.Kind.INSTALL,
                api.links(release), ManualLink.ordered(release.manualPages(), chinese), null);
    }

    @Override
    public DownloadQueue.Prepared download(URI link, DownloadQueue.Progress progress) throws IOException {
        HttpResponse<InputStream> response = api.get(link);
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        Path temp = null;
        try (InputStream in = response.body()) {
            temp = Files.createTempFile(work, release.modid() + "-", ".jar");
            try (OutputStream out = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                progress.bytes(0, total);
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    progress.bytes(received, total);
                }
            }
            verify(temp);
            return new Staging(temp, null);
        } catch (IOException | RuntimeException error) {
            if (temp != null) {
                Files.deleteIfExists(temp);
            }
            throw error;
        }
    }

    @Override
    public DownloadQueue.Prepared dropped(DownloadQueue.DroppedFile file) {
        return file.sha256().equals(release.sha256()) ? new Staging(null, file.path()) : null;
    }

    Path staged() {
        return staged;
    }

    ReleaseApi.Release verifiedRelease() {
        return verified;
    }

    Path inMods() {
        return inMods;
    }

    private void verify(Path file) throws IOException {
        String hash = FilesSupport.sha256(file);
        if (!hash.equals(release.sha256())) {
            throw new IOException("校验和不符 / Checksum mismatch: expected " + release.sha256() + ", got " + hash);
        }
        UpdateEngine.requireCandidate(ModMetadata.read(file), release);
    }

    /** A verified download, or a dropped file that apply() copies and verifies. */
    private final class Staging implements DownloadQueue.Prepared {
        private final Path source;
        private Path temp;
        private boolean applied;

        Staging(Path temp, Path source) {
            this.temp = temp;
            this.source = source;
        }

        @Override
        public String apply() throws IOException {
            if (source != null) {
                temp = Files.createTempFile(work, release.modid() + "-", ".jar");
                Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
                verify(temp);
            }
            staged = temp;
            verified = release;
            inMods = source != null && source.toAbsolutePath().normalize().getParent()
                    .equals(mods.toAbsolutePath().normalize()) ? source : null;
            applied = true;
            return "";
        }

        @Override
        public void close() throws IOException {
            if (!applied && temp != null) {
                Files.deleteIfExists(temp);
            }
        }
    }
}
