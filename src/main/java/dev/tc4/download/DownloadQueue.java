/*
 * Runs a fixed list of startup tasks, each with ordered download links, on a cached daemon pool
 * while holding at most three rows in ACTIVE or PREPARING at once. All row state is guarded by
 * this object's monitor. Worker threads and user actions coordinate through wait/notifyAll and a
 * per-row generation number: any change that bumps the generation abandons the old worker, and its
 * later results are ignored. A download or a dropped file first yields a Prepared, then must win
 * reserve before finish applies it. Callers start the queue with awaitFailures or an
 * action("shown", …), and call close before awaitWorkers.
 */
package dev.tc4.download;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Cancellable startup downloads, up to three at a time, that also accept manually dropped files. */
public final class DownloadQueue implements AutoCloseable {
	public enum Kind { RESOURCE, UPDATE, INSTALL, THIRD_PARTY_INSTALL, OPTIONAL, LOGO }

	/** One startup item with its download links; duplicate links are removed in order. */
	public record Item(String id, String name, String detail, String directory, Kind kind, List<URI> links, List<ManualLink> manualLinks, String changelog) {
		/**
		 * Convenience form with no manual links and a null changelog.
		 */
		public Item(String id, String name, String detail, String directory, Kind kind, List<URI> links) {
			this(id, name, detail, directory, kind, links, List.of(), null);
		}
		/**
		 * The LinkedHashSet keeps the first occurrence of each link, so [a, b, a] becomes [a, b].
		 * List.copyOf makes both lists unmodifiable and rejects null elements.
		 */
		public Item { links = List.copyOf(new LinkedHashSet<>(links)); manualLinks = List.copyOf(manualLinks); }
	}

	/**
	 * Receives the running byte count and a total, where -1 means unknown; throwing from it aborts
	 * the download.
	 */
	@FunctionalInterface
	public interface Progress { void bytes(long received, long total) throws IOException; }
	/**
	 * The default close does nothing, so only implementations holding temporary resources need to
	 * override it.
	 */
	public interface Prepared extends AutoCloseable { String apply() throws IOException; @Override default void close() throws IOException {} }
	public interface Task {
		Item item();
		default Prepared local() throws IOException { return null; }
		/** Recognizes a user-selected local file, or returns null if it does not belong to this item. */
		default Prepared dropped(DroppedFile file) throws IOException { return null; }
		/** Used for items without links; null means there is nothing to install automatically. */
		default Prepared check() throws IOException { return null; }
		default List<Task> followUp() { return List.of(); }
		Prepared download(URI link, Progress progress) throws IOException;
	}

	/** Size and hashes of a dropped file, derived from its bytes. */
	public record DroppedFile(Path path, long size, String sha256, String md5) {
		/**
		 * The size is checked before reading and again while streaming, so a file that grows after
		 * the check still stops at 128 MiB. Symbolic links are refused rather than followed.
		 */
		static DroppedFile read(Path path) throws IOException {
			final long limit = 128L * 1024 * 1024;
			if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > limit) throw new IOException("Expected a regular file of at most 128 MiB");
			try (InputStream in = Files.newInputStream(path)) {
				MessageDigest sha = MessageDigest.getInstance("SHA-256"), md5 = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[65536]; long size = 0; int n;
				// Both digests are fed from the same buffer, so the file is read only once.
				while ((n = in.read(buffer)) != -1) { size += n; if (size > limit) throw new IOException("File exceeds size limit"); sha.update(buffer, 0, n); md5.update(buffer, 0, n); }
				return new DroppedFile(path, size, HexFormat.of().formatHex(sha.digest()), HexFormat.of().formatHex(md5.digest()));
			} catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
		}
	}

	/**
	 * QUEUED, ACTIVE, PAUSED and CANCELLED keep the queue from becoming ready. DONE, FAILED and
	 * SKIPPED end a row.
	 */
	private enum State { QUEUED, ACTIVE, PAUSED, CANCELLED, FAILED, PREPARING, DONE, SKIPPED }
	private static final class Row {
		/**
		 * generation identifies the current worker for this row, and any bump makes that worker's
		 * progress calls throw. running means a worker is still bound to this generation. source
		 * is the index of the link being tried. total stays -1 until a size is reported.
		 */
		final Task task; final Item item; State state = State.QUEUED; long received; long total = -1; int source; int generation; boolean running; boolean failed; String message = "";
		Row(Task task) { this.task = task; item = task.item(); }
	}
	private static final System.Logger LOG = System.getLogger("ThaumcraftDownloads");
	/**
	 * Daemon threads keep the pools from holding the JVM open.
	 */
	private final List<Row> rows; private final ExecutorService transfers = Executors.newCachedThreadPool(r -> daemon(r, "Startup download"));
	private final ExecutorService drops = Executors.newSingleThreadExecutor(r -> daemon(r, "Startup file drop")); private int pendingDrops; private String dropMessage = ""; private final Gson json = new Gson();
	private boolean started, manual, closed;
	public DownloadQueue(List<? extends Task> tasks) { rows = tasks.stream().<Row>map(Row::new).toList(); }
	private static Thread daemon(Runnable work, String name) { Thread thread = new Thread(work, name); thread.setDaemon(true); return thread; }

	/**
	 * Outstanding drops block readiness even when every row is finished, because a drop may still
	 * change a row.
	 */
	public synchronized boolean ready() { return pendingDrops == 0 && rows.stream().allMatch(r -> r.state == State.DONE || omitted(r)); }
	/** True when the item failed or was skipped in this run. */
	public synchronized boolean skipped(String id) { return rows.stream().anyMatch(r -> r.item.id().equals(id) && omitted(r)); }
	private static boolean omitted(Row r) { return r.state == State.FAILED || r.state == State.SKIPPED; }
	/**
	 * A skipped OPTIONAL or UPDATE row is no issue, while a skipped INSTALL, THIRD_PARTY_INSTALL
	 * or RESOURCE row is. A row that failed is always an issue.
	 */
	private static boolean issue(Row r) { return omitted(r) && (r.failed || r.item.kind() == Kind.INSTALL || r.item.kind() == Kind.THIRD_PARTY_INSTALL || r.item.kind() == Kind.RESOURCE); }
	/**
	 * OPTIONAL rows are excluded here even when they failed, so they can appear as an issue in
	 * snapshot without forcing confirmation.
	 */
	public synchronized boolean needsConfirmation() { return rows.stream().anyMatch(r -> issue(r) && r.item.kind() != Kind.OPTIONAL); }

	/** Waits for all items; omitted updates are only logged, any other omitted item throws. */
	public synchronized void runWithoutWindow() throws IOException {
		// This also starts the queue through the "shown" action.
		awaitFailures();
		for (Row row : rows) {
			if (!omitted(row)) continue;
			String reason = row.item.id() + ": " + row.message;
			if (row.item.kind() == Kind.UPDATE) LOG.log(System.Logger.Level.WARNING, reason);
			else throw new IOException("Required startup download failed: " + reason);
		}
	}
	public record Failure(Item item, String message) {}
	/** Starts the queue and blocks until every item is done, failed or skipped. */
	public synchronized List<Failure> awaitFailures() throws IOException {
		action("shown", "");
		// wait releases the monitor, so workers and actions can update rows and notify. An
		// interrupt restores the thread's flag before it is turned into an IOException.
		while (!ready() && !closed) try { wait(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Startup download interrupted"); }
		if (closed) throw new IOException("Startup download queue closed");
		// Skipped rows are not reported as failures.
		return rows.stream().filter(row -> row.state == State.FAILED).map(row -> new Failure(row.item, row.message)).toList();
	}

	public synchronized String manualFileMessage() { return dropMessage; }
	public synchronized String snapshot() {
		ArrayList<Map<String, Object>> entries = new ArrayList<>();
		// The issue flag is computed per row here, so the client does not have to repeat the kind
		// rules.
		for (Row r : rows) entries.add(Map.of("item", r.item, "state", r.state, "received", r.received, "total", r.total, "issue", issue(r), "source", r.source, "message", r.message));
		// auto is true only when the queue was started, no user action or failure set manual, and
		// everything is finished.
		return json.toJson(Map.of("rows", entries, "ready", ready(), "auto", started && !manual && ready(), "dropMessage", dropMessage, "confirm", needsConfirmation()));
	}

	public synchronized void action(String action, String id) {
		if (closed) return;
		// Repeated "shown" calls are ignored after the first one.
		if (action.equals("shown")) { if (!started) { started = true; LOG.log(System.Logger.Level.INFO, "Starting queued downloads ({0} items)", rows.size()); schedule(); } return; }
		// Here id carries a file path rather than an item id. The drop runs on a single thread, so
		// drops are handled one at a time, and pendingDrops holds back scheduling until it is
		// done.
		if (action.equals("drop")) { manual = true; pendingDrops++; drops.execute(() -> acceptDrop(id)); return; }
		if (!started) return;
		for (Row r : rows) {
			// An empty id applies the action to every row.
			if (!id.isEmpty() && !r.item.id().equals(id)) continue;
			switch (action) {
				// A paused worker keeps its thread and blocks in progress until the row is resumed
				// or cancelled.
				case "pause" -> { if (r.state == State.ACTIVE || r.state == State.QUEUED) { r.state = State.PAUSED; manual = true; } }
				// A row whose worker already returned goes back to QUEUED, so schedule starts a
				// new worker for it.
				case "resume" -> { if (r.state == State.PAUSED) r.state = r.running ? State.ACTIVE : State.QUEUED; }
				case "retry" -> { if (r.state == State.FAILED || r.state == State.CANCELLED || r.state == State.SKIPPED) { manual = true; r.state = State.QUEUED; r.message = ""; r.received = 0; r.total = -1; } }
				// Bumping the generation makes the running worker's next progress call throw, and
				// its failure handling then ignores the stale result.
				case "cancel" -> { if (r.state == State.ACTIVE || r.state == State.PAUSED || r.state == State.QUEUED) { r.generation++; r.running = false; r.state = State.CANCELLED; manual = true; } }
				// A RESOURCE row can be skipped only after it failed or was cancelled. A PREPARING
				// or DONE row is never skipped because its result is already being applied.
				case "skip" -> { if ((r.item.kind() != Kind.RESOURCE || r.state == State.FAILED || r.state == State.CANCELLED) && r.state != State.DONE && r.state != State.PREPARING) { r.generation++; r.running = false; r.state = State.SKIPPED; manual = true; } }
				default -> { }
			}
		}
		notifyAll(); schedule();
	}

	private void schedule() {
		if (closed || !started || pendingDrops > 0) return;
		// Rows already running count toward the limit: with 2 active and 4 queued, only the first
		// queued row starts.
		int active = (int) rows.stream().filter(r -> r.state == State.ACTIVE || r.state == State.PREPARING).count();
		for (Row r : rows) {
			if (active >= 3) return;
			if (r.state != State.QUEUED) continue;
			// The new generation is captured for the worker, so it can detect later cancel, skip
			// or retry actions.
			r.state = State.ACTIVE; r.running = true; int generation = ++r.generation;
			transfers.execute(() -> transfer(r, generation)); active++;
		}
	}

	private synchronized void progress(Row r, int generation, long received, long total) throws IOException {
		// This blocks while the row is paused. Waking up after cancel, skip or close then fails
		// the check below.
		while (!closed && r.generation == generation && r.state == State.PAUSED) try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		// A row resumed while its worker is still running goes back to ACTIVE and passes this
		// check.
		if (closed || r.generation != generation || r.state != State.ACTIVE) throw new InterruptedIOException("Cancelled");
		r.received = received; r.total = total;
	}

	private void transfer(Row r, int generation) {
		ArrayList<String> errors = new ArrayList<>();
		try {
			for (int i = 0; i < r.item.links().size(); i++) {
				// This resets the shown progress for the next link and aborts early if the row was
				// cancelled meanwhile.
				URI link = r.item.links().get(i); progress(r, generation, 0, -1);
				synchronized (this) { if (r.generation != generation) return; r.source = i; }
				LOG.log(System.Logger.Level.INFO, "Downloading {0} from {1}", r.item.name(), link.getHost());
				Prepared candidate;
				try { candidate = r.task.download(link, (bytes, total) -> progress(r, generation, bytes, total)); }
				catch (IOException | RuntimeException ex) {
					// If the row was superseded, the failure belongs to an abandoned attempt and
					// is dropped without recording it.
					synchronized (this) { if (closed || r.generation != generation) return; }
					LOG.log(System.Logger.Level.DEBUG, "Source failed: " + link.getHost(), ex); errors.add(link.getHost() + " · " + reason(ex)); continue;
				}
				// The first link that yields a result ends the loop even when reserve loses to a
				// dropped file. Try-with-resources closes the Prepared after finish.
				try (Prepared prepared = candidate) { if (reserve(r, generation, false)) finish(r, candidate); }
				return;
			}
			// Items without links rely on check. When check returns null, the code falls through
			// to the "no automatic link" error.
			if (r.item.links().isEmpty()) try (Prepared result = r.task.check()) { if (result != null) { if (reserve(r, generation, false)) finish(r, result); return; } }
			// Each failed source contributes "host · reason", so two failed hosts appear as "a · x
			// / b · y".
			throw new IOException(errors.isEmpty() ? "没有可自动下载的地址 / No automatic download link" : String.join(" / ", errors));
		} catch (IOException | RuntimeException ex) {
			// This failure is recorded only if no newer attempt or close has taken over the row.
			synchronized (this) { if (!closed && generation == r.generation) { r.message = reason(ex); r.state = State.FAILED; r.failed = true; LOG.log(System.Logger.Level.WARNING, r.item.name() + ": " + r.message); manual = true; } }
		} finally { synchronized (this) { if (generation == r.generation) r.running = false; schedule(); notifyAll(); } }
	}
	/**
	 * Falls back to the exception's class name when it has no message.
	 */
	private static String reason(Exception ex) { return Objects.toString(ex.getMessage(), ex.getClass().getSimpleName()); }

	private synchronized boolean reserve(Row r, int generation, boolean local) throws IOException {
		// For downloads, this blocks while the row is paused and throws if the row was cancelled,
		// so a cancelled download is never applied.
		if (!local) progress(r, generation, r.received, r.total);
		// The PREPARING and DONE checks keep a second result, from a download or another drop,
		// from being applied twice.
		if (closed || generation != r.generation || r.state == State.PREPARING || r.state == State.DONE) return false;
		// A dropped file takes the row from any running download by bumping the generation, so
		// that download's later progress calls throw.
		if (local) { r.generation++; r.running = false; manual = true; notifyAll(); }
		r.state = State.PREPARING; return true;
	}
	private void finish(Row r, Prepared candidate) {
		// apply runs outside the lock, so slow installs do not block actions or snapshots. A
		// non-null return value is kept as a warning message on a DONE row.
		try { String warning = candidate.apply(); synchronized (this) { r.message = Objects.toString(warning, ""); r.state = State.DONE; r.failed = false; } }
		catch (IOException | RuntimeException ex) { synchronized (this) { r.message = reason(ex); r.state = State.FAILED; r.failed = true; LOG.log(System.Logger.Level.WARNING, r.item.name() + ": " + r.message); manual = true; } }
	}

	private void acceptDrop(String path) {
		boolean matched = false;
		try {
			DroppedFile file = DroppedFile.read(Path.of(path));
			for (Row r : rows) {
				int generation;
				// The generation is read under the lock so that reserve can reject the drop if the
				// row changed while dropped was checking the file.
				synchronized (this) { if (closed) return; if (r.state == State.DONE || r.state == State.PREPARING) continue; generation = r.generation; }
				// Every pending row is offered the file, so one file can complete several rows.
				try (Prepared local = r.task.dropped(file)) { if (local != null && reserve(r, generation, true)) { finish(r, local); matched = true; } }
			}
			synchronized (this) { dropMessage = matched ? "" : "哈希与待下载项目不匹配 / No pending item matches this file's checksum"; }
		} catch (IOException | RuntimeException e) { synchronized (this) { dropMessage = reason(e); } }
		finally { synchronized (this) { pendingDrops--; schedule(); notifyAll(); } }
	}
	/** Marks every finished item as failed with the given message. */
	public synchronized void reject(String message) { manual = true; for (Row row : rows) if (row.state == State.DONE) { row.state = State.FAILED; row.failed = true; row.message = message; } }
	/** Waits up to 15 seconds for each worker pool to terminate. */
	public void awaitWorkers() throws IOException {
		// The pools are awaited one after the other, so this can take up to 30 seconds. It only
		// succeeds after close has shut both pools down.
		try { if (!transfers.awaitTermination(15, TimeUnit.SECONDS) || !drops.awaitTermination(15, TimeUnit.SECONDS)) throw new IOException("Download workers are still releasing temporary files"); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Download cleanup interrupted"); }
	}
	/**
	 * shutdownNow interrupts the worker threads, and closed turns later actions into no-ops and
	 * makes progress calls throw.
	 */
	@Override public synchronized void close() { closed = true; notifyAll(); transfers.shutdownNow(); drops.shutdownNow(); }
}
