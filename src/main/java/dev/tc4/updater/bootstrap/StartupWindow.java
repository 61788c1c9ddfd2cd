/*
 * Shows DownloadQueue progress in a Swing table, lets the user act on rows, and hands the commit
 * decision back to the thread that called show(). show() opens the frame on the EDT, then blocks
 * on requests. true runs the commit; a failed commit is reported and the loop waits again; false,
 * sent when the window closes, ends without a commit. A 250 ms Swing Timer rebuilds the table from
 * the queue's JSON snapshot. busy blocks repeat requests while one is pending.
 */
package dev.tc4.updater.bootstrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.modlauncher.api.IEnvironment;
import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

/** Swing download window; its fields are used on the EDT only. */
final class StartupWindow implements UpdateEngine.Window {
    /**
     * ACTIONS and LABELS match by index: each button shows LABELS[i] and sends ACTIONS[i] for the
     * selected row.
     */
    private static final String[] ACTIONS = {"pause", "resume", "retry", "cancel", "skip"};
    private static final String[] LABELS = {"暂停 / Pause", "恢复 / Resume", "重试 / Retry", "取消 / Cancel", "跳过 / Skip"};
    /**
     * Maps snapshot state names to display labels. An unknown state is shown as it is, through
     * getOrDefault.
     */
    private static final Map<String, String> STATES = Map.of("QUEUED", "排队 / Queued", "ACTIVE", "下载中 / Downloading",
            "PAUSED", "已暂停 / Paused", "CANCELLED", "已取消 / Cancelled", "FAILED", "失败 / Failed",
            "PREPARING", "校验中 / Checking", "DONE", "完成 / Done", "SKIPPED", "已跳过 / Skipped");
    private final Path game;
    private final String forge;
    private JFrame frame;
    private Timer timer;
    private DefaultTableModel model;
    private JTable table;
    private JLabel message;
    private JPanel links;
    private JButton proceed;
    /**
     * Row index to item id, rebuilt on every render, so a button acts on the id of the row
     * currently selected.
     */
    private final List<String> ids = new ArrayList<>();
    /** true asks for the commit, false means the window closed. */
    private final BlockingQueue<Boolean> requests = new LinkedBlockingQueue<>();
    private DownloadQueue queue;
    private JsonElement shownLinks;
    /**
     * The message label is set only when dropMessage changes, so a commit error shown there is not
     * overwritten on every tick.
     */
    private String lastDrop;
    /**
     * Set by request() and cleared only after a failed commit. While it is true, Continue is
     * disabled, auto requests stop, and closing the window is ignored.
     */
    private boolean busy;

    StartupWindow(Path game, IEnvironment environment, String forge) {
        this.game = game;
        this.forge = forge;
    }

    @Override
    public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException {
        this.queue = queue;
        // Drops requests left over from an earlier show() call.
        requests.clear();
        // invokeAndWait, so the frame and timer exist before this thread starts waiting.
        onEdt(this::open);
        try {
            // take() blocks until the window sends a request; false ends the loop without a
            // commit.
            while (requests.take()) {
                try {
                    // The commit runs on this thread, not the EDT, so the window keeps rendering
                    // meanwhile.
                    commit.run();
                    return;
                } catch (IOException error) {
                    queue.reject(error.getMessage());
                    // busy and message are EDT-only fields, so they are reset there; with busy
                    // cleared, the user can press Continue again.
                    SwingUtilities.invokeLater(() -> {
                        busy = false;
                        message.setText(error.getMessage());
                    });
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and rethrows in a form that fits the IOException
            // signature.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Startup window interrupted");
        } finally {
            // Runs on success, on close and on interrupt, so the timer and frame never outlive
            // show().
            onEdt(() -> {
                timer.stop();
                frame.dispose();
            });
        }
    }

    private void open() {
        busy = false;
        shownLinks = null;
        frame = new JFrame("更新下载 / Update downloads - Minecraft 1.20.1 / Forge " + forge);
        model = new DefaultTableModel(new String[] {"名称 / Name", "详情 / Detail", "状态 / State", "进度 / Progress",
                "信息 / Message"}, 0);
        table = new JTable(model);
        // A null default editor makes every cell read-only.
        table.setDefaultEditor(Object.class, null);
        table.setName("rows");
        message = new JLabel();
        message.setName("message");
        links = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (int i = 0; i < ACTIONS.length; i++) {
            String action = ACTIONS[i];
            button(buttons, action, LABELS[i], event -> {
                int row = table.getSelectedRow();
                // With no row selected, the row buttons do nothing.
                if (row >= 0) queue.action(action, ids.get(row));
            });
        }
        button(buttons, "file", "选择文件 / Choose file", event -> {
            JFileChooser chooser = new JFileChooser(game.toFile());
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                // A chosen file goes to the queue exactly like a dropped one.
                queue.action("drop", chooser.getSelectedFile().getAbsolutePath());
            }
        });
        proceed = button(buttons, "continue", "继续 / Continue", event -> {
            // Continue needs a ready queue; when the queue asks for confirmation, the user must
            // also answer yes.
            if (queue.ready() && (!queue.needsConfirmation() || JOptionPane.showConfirmDialog(frame,
                    "有项目未完成，仍要继续？ / Some items are missing. Continue?",
                    frame.getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                request(true);
            }
        });
        TransferHandler drop = new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                try {
                    // Each dropped file is sent on its own. An unsupported flavor or a read error
                    // rejects the whole drop.
                    for (Object file : (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
                        queue.action("drop", ((File) file).getAbsolutePath());
                    }
                    return true;
                } catch (UnsupportedFlavorException | IOException error) {
                    return false;
                }
            }
        };
        frame.setTransferHandler(drop);
        // Set on the table as well, so drops onto the table reach the same handler.
        table.setTransferHandler(drop);
        JPanel south = new JPanel(new GridLayout(0, 1));
        south.add(links);
        south.add(message);
        south.add(buttons);
        frame.add(new JScrollPane(table));
        frame.add(south, BorderLayout.SOUTH);
        // Closing is handled by the listener: it sends false only when no request is pending.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (!busy) request(false);
            }
        });
        frame.setSize(980, 420);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        queue.action("shown", "");
        // A Swing Timer fires on the EDT, so render() can touch the components directly.
        timer = new Timer(250, event -> render());
        // Renders once right away, so the table is not empty until the first tick.
        render();
        timer.start();
    }

    private void render() {
        JsonObject snapshot = JsonParser.parseString(queue.snapshot()).getAsJsonObject();
        JsonArray rows = snapshot.getAsJsonArray("rows");
        // Resizes the model to the snapshot's row count, then overwrites every cell.
        model.setRowCount(rows.size());
        ids.clear();
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            JsonObject item = row.getAsJsonObject("item");
            ids.add(text(item, "id"));
            long received = row.get("received").getAsLong();
            long total = row.get("total").getAsLong();
            // With a known total, progress is a percentage plus KiB: received 512000 of 1024000
            // shows "50% (500 / 1000 KiB)". With a total of 0 or less, only the received KiB are
            // shown.
            Object[] cells = {text(item, "name"), text(item, "detail"), STATES.getOrDefault(text(row, "state"), text(row, "state")),
                    total > 0 ? received * 100 / total + "% (" + received / 1024 + " / " + total / 1024 + " KiB)"
                            : received / 1024 + " KiB", text(row, "message")};
            for (int c = 0; c < cells.length; c++) {
                model.setValueAt(cells[c], i, c);
            }
        }
        // Selects the first row by default, so the row buttons and links have a target.
        if (table.getSelectedRow() < 0 && !ids.isEmpty()) table.setRowSelectionInterval(0, 0);
        int selected = table.getSelectedRow();
        JsonElement manual = selected < 0 ? new JsonArray()
                : rows.get(selected).getAsJsonObject().getAsJsonObject("item").get("manualLinks");
        // The link buttons are rebuilt only when the selected row's manualLinks change, not on
        // every tick.
        if (!manual.equals(shownLinks)) {
            shownLinks = manual;
            links.removeAll();
            for (JsonElement element : manual.getAsJsonArray()) {
                JsonObject link = element.getAsJsonObject();
                String url = text(link, "url");
                JButton page = new JButton(text(link, "type"));
                page.setToolTipText(url);
                page.addActionListener(event -> {
                    try {
                        Desktop.getDesktop().browse(URI.create(url));
                    } catch (IOException | RuntimeException unsupported) {
                        // If the desktop cannot open the link, the URL is shown in the message
                        // label instead.
                        message.setText(url);
                    }
                });
                links.add(page);
            }
            links.revalidate();
            links.repaint();
        }
        String drop = text(snapshot, "dropMessage");
        if (!drop.equals(lastDrop)) {
            lastDrop = drop;
            message.setText(drop);
        }
        proceed.setEnabled(!busy && snapshot.get("ready").getAsBoolean());
        // An auto snapshot requests the commit without a click; busy stops this from repeating on
        // later ticks.
        if (!busy && snapshot.get("auto").getAsBoolean()) request(true);
    }

    private void request(boolean commit) {
        busy = true;
        proceed.setEnabled(false);
        // The queue is unbounded, so add() never blocks the EDT.
        requests.add(commit);
    }

    private static JButton button(JPanel panel, String name, String label, ActionListener action) {
        JButton button = new JButton(label);
        button.setName(name);
        button.addActionListener(action);
        panel.add(button);
        return button;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key or a JSON null gives an empty string.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void onEdt(Runnable work) {
        try {
            // On interrupt, the flag is restored and the method returns, whether or not the work
            // ran. An exception thrown by the work comes back as an IllegalStateException wrapping
            // its cause.
            SwingUtilities.invokeAndWait(work);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException failed) {
            throw new IllegalStateException(failed.getCause());
        }
    }
}
