/*
 * Gives a dedicated server a console review step for updates, with answers typed on standard
 * input. approve asks about each update, and an answer of all or none is cached as the reply for
 * every later update. show loops on the download queue: it takes one failure at a time, asks
 * whether to retry, use a local file, skip or abort, and runs the commit once no failures remain.
 * ask reads a single line with a time limit. On a timeout, end of input, a read error or an
 * unrecognized line, it puts the bytes it read back on the stream and switches to unattended mode
 * for good, so every later ask returns null.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.UpdateEngine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** System.in review window with a 30s answer timeout and a one-way unattended fallback. */
public final class ServerConsole implements UpdateEngine.Window {
    private static final int MAX_LINE_BYTES = 8192;
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private final InputStream input;
    private final Charset charset;
    private final Consumer<String> log;
    private final Duration timeout;
    private boolean unattended;
    /**
     * Null means each update is asked about; all stores true and none stores false, and approve
     * returns that value without asking again.
     */
    private Boolean remainingApproval;

    static ServerConsole system(Consumer<String> log) {
        InputStream stream = System.in;
        // ask relies on mark and reset, so System.in itself is replaced with the buffered stream;
        // bytes that reset returns are then seen by any later reader of System.in.
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
            System.setIn(stream);
        }
        Console console = System.console();
        return new ServerConsole(stream, console == null ? Charset.defaultCharset() : console.charset(), log, TIMEOUT);
    }

    ServerConsole(InputStream input, Charset charset, Consumer<String> log, Duration timeout) {
        this.input = input;
        this.charset = charset;
        this.log = log;
        this.timeout = timeout;
    }

    @Override
    public boolean approve(String modid, String installed, ReleaseApi.Release release) throws IOException {
        if (remainingApproval != null) return remainingApproval;
        String answer = ask("更新 / Update " + modid + " " + installed + " -> " + release.version()
                        + "?  yes / no  (all / none = 本轮其余询问 / remaining updates)",
                value -> java.util.List.of("yes", "y", "no", "n", "all", "none", "").contains(lower(value)));
        // Null means the prompt timed out or the console is unattended; such updates are declined.
        if (answer == null) return false;
        return switch (lower(answer)) {
            // The assignment expression yields true, so all also approves the current update.
            case "all" -> remainingApproval = true;
            case "none" -> remainingApproval = false;
            case "yes", "y" -> true;
            default -> false;
        };
    }

    @Override
    public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException {
        while (true) {
            List<DownloadQueue.Failure> failures = queue.awaitFailures();
            if (!failures.isEmpty()) {
                // Only the first failure is handled on each pass; the queue is awaited again
                // because the chosen action changes its failures.
                resolve(queue, failures.get(0));
                continue;
            }
            try {
                commit.run();
                return;
            } catch (IOException malformed) {
                // A commit error goes back to the queue as a rejection; if that leaves no failures
                // it is rethrown, otherwise the loop resolves them.
                queue.reject(malformed.getMessage());
                if (queue.awaitFailures().isEmpty()) throw malformed;
            }
        }
    }

    private void resolve(DownloadQueue queue, DownloadQueue.Failure failure) throws IOException {
        DownloadQueue.Item item = failure.item();
        log.accept("下载失败 / Download failed: " + item.id() + " (" + item.detail() + "): " + failure.message());
        item.manualLinks().forEach(link -> log.accept(link.type() + ": " + link.url()));
        String answer = ask("处理 / Resolve " + item.id() + ": retry / file <JAR path> / skip / abort",
                value -> java.util.List.of("retry", "skip", "abort").contains(lower(value)) || lower(value).startsWith("file "));
        // Without an answer, only items of kind UPDATE may be skipped; any other missing item
        // stops startup.
        if (answer == null && item.kind() != DownloadQueue.Kind.UPDATE) {
            throw new IOException("Required install still missing: " + item.id()
                    + ". Install the matching JAR in " + item.directory() + " or retry at the next launch.");
        }
        if (answer == null || lower(answer).equals("skip")) {
            log.accept("本次跳过 / Skipped for this launch: " + item.id());
            queue.action("skip", item.id());
        } else if (lower(answer).equals("retry")) {
            queue.action("retry", item.id());
        } else if (lower(answer).equals("abort")) {
            throw new IOException("Server operator cancelled startup downloads");
        } else {
            // The offset 5 is the length of "file ". For example, file "/srv/a.jar" becomes
            // "/srv/a.jar" once strip and quote removal run.
            String path = answer.substring(5).strip();
            // The length check keeps a lone quote character from passing both tests and failing in
            // substring(1, 0).
            if (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) path = path.substring(1, path.length() - 1);
            queue.action("drop", path);
            // The queue is awaited after the drop so that manualFileMessage reflects that file.
            queue.awaitFailures();
            if (!queue.manualFileMessage().isEmpty()) log.accept(queue.manualFileMessage());
        }
    }

    private static String lower(String value) {
        // Locale.ROOT keeps case mapping the same under any default locale, so the command words
        // always match.
        return value.toLowerCase(java.util.Locale.ROOT);
    }

    private String ask(String prompt, Predicate<String> recognized) throws IOException {
        if (unattended) return null; // An earlier prompt already fell back to unattended mode.
        log.accept(prompt + " [" + timeout.toSeconds() + "s]");
        input.mark(MAX_LINE_BYTES + 1);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long start = System.nanoTime();
        try {
            // The loop ends when the timeout passes or when the byte limit is reached without a
            // newline.
            while (System.nanoTime() - start < timeout.toNanos() && line.size() < MAX_LINE_BYTES) {
                // Polling available() with 50 ms sleeps, instead of a blocking read, lets the
                // timeout end the wait.
                if (input.available() == 0) { Thread.sleep(50); continue; }
                int value = input.read();
                if (value < 0) break;
                line.write(value);
                if (value == '\n') {
                    String command = line.toString(charset).strip();
                    if (recognized.test(command)) return command;
                    break; // Unrecognized input is left unconsumed.
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The bytes read so far go back to the stream before the interrupt is reported.
            if (line.size() > 0) input.reset();
            throw new InterruptedIOException("Server update review interrupted");
        } catch (IOException unusable) {
            // A read error is only logged, and the method then falls back to unattended mode
            // below.
            log.accept("Console input unavailable: " + unusable.getMessage());
        }
        if (line.size() > 0) input.reset();
        // Unattended mode lasts for the life of this object, so no later prompt blocks startup.
        unattended = true;
        log.accept("按无人值守策略继续 / Continuing unattended; unrecognized or partial input is left for Minecraft.");
        return null;
    }
}
