// Stand-in for Forge/modlauncher, which no registry serves: only what the updater uses (see README).
package net.minecraftforge.fml.loading;

/** Stand-in for Forge's FMLLoader: its module's version is the Forge version the updater reads. */
public final class FMLLoader {
    private FMLLoader() {
    }
}
