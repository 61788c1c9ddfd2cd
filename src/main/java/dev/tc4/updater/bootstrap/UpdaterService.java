/*
 * Runs the startup update check as a ModLauncher transformation service before the game loads.
 * initialize skips development launch targets and requires Forge 47 for Minecraft 1.20.1. It then
 * picks a review window: Android downloads, the startup window on other clients, or the server
 * console. It starts an UpdateEngine session and adds a shutdown hook that closes that session.
 * transformers returns an empty list, so no classes are changed.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.SelfUpdate;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

/** Transformation service that runs the startup update check before the game loads. */
public final class UpdaterService implements ITransformationService {
    private static final System.Logger LOG = System.getLogger("ThaumcraftUpdater");
    /**
     * Set at the start of initialize; the shutdown hook and the self-update also use it.
     */
    static Path gameDirectory;
    /**
     * Static so that the shutdown hook can close the session after initialize returns.
     */
    private static UpdateEngine.Session session;

    @Override
    public String name() {
        return "thaumcraftupdater";
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) {}

    @Override
    public void initialize(IEnvironment environment) {
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElseThrow()
                .toAbsolutePath().normalize();
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        if (!target.equals("forgeclient") && !target.equals("forgeserver")) {
            log("Skipping updates for development/non-production launch target: " + target);
            return;
        }
        String forge = FMLLoader.class.getModule().getDescriptor().rawVersion().orElse(null);
        // For example, "1.20.1-47.2.0" passes, and the Forge version in the context becomes
        // "47.2.0".
        if (forge == null || !forge.startsWith("1.20.1-47.")) {
            throw new IllegalStateException("ThaumcraftUpdater requires Minecraft 1.20.1 / Forge 47");
        }
        var context = new UpdateEngine.Context("1.20.1", forge.substring("1.20.1-".length()),
                target.equals("forgeclient") ? "CLIENT" : "SERVER");
        log("EARLY_UPDATE_BEGIN");
        // The Android check only applies to client launches; a server always uses the console
        // window.
        boolean android = target.equals("forgeclient") && AndroidDownloads.detected(System.getenv());
        UpdateEngine.Window window = android ? new AndroidDownloads()
                : target.equals("forgeclient")
                        ? new StartupWindow(gameDirectory, environment, context.forge())
                        : ServerConsole.system(UpdaterService::log);
        session = new UpdateEngine(new ReleaseApi(), UpdaterService::log, window).start(gameDirectory, context);
        // Closing the session releases the updater lock at JVM exit; on Android the self-update
        // also runs here.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                session.close();
                if (android && session.allowSelfUpdate()) SelfUpdate.finishAtAndroidExit(gameDirectory, UpdaterService::log);
            } catch (IOException failed) {
                log("Could not release updater lock: " + failed.getMessage());
            }
        }, "ThaumcraftUpdater lock release"));
        log("EARLY_UPDATE_COMPLETE: " + session.result().message());
        // Other platforms start the self-update right away; on Android it waits for the shutdown
        // hook.
        if (session.allowSelfUpdate() && !android) SelfUpdate.launch(gameDirectory, UpdaterService::log);
    }

    private static void log(String message) {
        LOG.log(System.Logger.Level.INFO, "[ThaumcraftUpdater] " + message);
    }

    @Override
    public List<ITransformer> transformers() {
        return List.of();
    }
}
