/*
 * Drives the Swing StartupWindow on a client run and the AndroidDownloads front end. setUp
 * installs alpha 1.0, publishes alpha 1.1, and publishes beta 1.1 with a url that does not exist,
 * so any beta download fails. The window test runs the engine on another thread. It polls the
 * component tree on the event thread through await, find and rowIn, locating the "rows" table and
 * the "skip" and "continue" buttons by component name, then the confirmation dialog.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import dev.tc4.updater.Fixture;
import dev.tc4.updater.UpdateEngine;
import dev.tc4.updater.UpdateTransaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WindowTest {
    @TempDir
    Path dir;
    Fixture f;

    @BeforeEach
    void setUp() throws Exception {
        f = new Fixture(dir);
        f.mod("alpha", "1.0");
        f.publish("alpha", f.release("alpha", "1.1"), null);
        Map<String, Object> beta = f.release("beta", "1.1");
        beta.put("urls", List.of("../files/missing.jar"));
        f.publish("beta", beta, null);
    }

    @AfterEach
    void tearDown() {
        f.close();
    }

    @Test
    void skipFailedRowAndContinue() throws Exception {
        f.mod("beta", "1.0");
        // Every property is empty, so the window gets nothing from the launcher environment.
        IEnvironment env = new IEnvironment() {
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.empty();
            }
        };
        // The engine runs off the test thread, so the test can wait for the window and click it
        // while the run is blocked on user input.
        var run = CompletableFuture.supplyAsync(() -> f.run(new StartupWindow(f.game, env, "47.4.0"), "CLIENT"));
        JTable rows = (JTable) await(() -> find(null, c -> "rows".equals(c.getName())));
        // Column 2 holds the state text; the beta row shows this once its download fails.
        int row = await(() -> rowIn(rows, "失败 / Failed"));
        // Selection and click run together on the event thread, so skip acts on the beta row.
        SwingUtilities.invokeAndWait(() -> {
            rows.setRowSelectionInterval(row, row);
            button(null, "skip").doClick();
        });
        assertEquals(row, await(() -> rowIn(rows, "已跳过 / Skipped")));
        // invokeLater lets the test go on and look for the dialog even if the click stays inside a
        // modal dialog on the event thread.
        SwingUtilities.invokeLater(() -> button(null, "continue").doClick());
        Component pane = await(() -> find(null, c -> c instanceof JOptionPane));
        // Clicks the first button found in the dialog, in component order.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(pane, c -> c instanceof AbstractButton)).doClick());
        // Only alpha counts as updated; beta was skipped, so it keeps 1.0.
        assertEquals(1, run.get(20, TimeUnit.SECONDS).updated());
        assertEquals(List.of("alpha-1.1.jar", "beta-1.0.jar"), f.jars());
    }

    @Test
    void androidDefersAskAndBlocksOnFailedInstall() throws Exception {
        // On Android an ASK update is deferred, not asked about, so alpha stays at 1.0.
        f.config("{\"stableUpdates\":\"ASK\"}");
        f.run(new AndroidDownloads(), "CLIENT");
        assertTrue(f.log.contains("Deferring update requiring approval: alpha 1.1"));
        f.config("{\"stableUpdates\":\"ASK\",\"installOnce\":[\"beta\"]}");
        // A requested first install is required, so beta's failed download blocks startup, and the
        // cause carries the reason.
        var blocked = assertThrows(UpdateTransaction.StartupBlocked.class, () -> f.run(new AndroidDownloads(), "CLIENT"));
        assertTrue(blocked.getCause().getMessage().contains("Required startup download failed"));
        assertEquals(List.of("alpha-1.0.jar"), f.jars());
    }

    /**
     * Returns null when no row has that state yet, so await keeps polling; the result is boxed for
     * that reason.
     */
    private static Integer rowIn(JTable rows, String state) {
        for (int i = 0; i < rows.getRowCount(); i++) {
            if (state.equals(rows.getValueAt(i, 2))) return i;
        }
        return null;
    }

    private static AbstractButton button(Component in, String name) {
        return (AbstractButton) find(in, c -> name.equals(c.getName()));
    }

    /**
     * A null root means every showing window is searched; the search is depth-first and returns
     * the first match in pre-order.
     */
    private static Component find(Component in, Predicate<Component> match) {
        if (in == null) {
            for (Window window : Window.getWindows()) {
                Component hit = window.isShowing() ? find(window, match) : null;
                if (hit != null) return hit;
            }
            return null;
        }
        if (match.test(in)) return in;
        // A component that is not a Container has no children to search.
        for (Component child : in instanceof Container box ? box.getComponents() : new Component[0]) {
            Component hit = find(child, match);
            if (hit != null) return hit;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Supplier<T> probe) throws Exception {
        Object[] hit = new Object[1];
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> hit[0] = probe.get());
            if (hit[0] != null) return (T) hit[0];
        }
        throw new AssertionError("Timed out waiting for the window");
    }
}
