// Stand-in for Forge/modlauncher, which no registry serves: only what the updater uses (see README).
package cpw.mods.modlauncher.api;

/** Stand-in for Forge modlauncher's transformer type; the updater returns none. */
public interface ITransformer<T> {
}
