// Stand-in for Forge/modlauncher, which no registry serves: only what the updater uses (see README).
package cpw.mods.modlauncher.api;

import java.util.Optional;

/** Stand-in for Forge modlauncher's environment: only the keys the updater reads. */
public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    record Key<T>(String name) {
        public Key<T> get() {
            return this;
        }
    }

    final class Keys {
        public static final Key<java.nio.file.Path> GAMEDIR = new Key<>("gamedir");
        public static final Key<String> LAUNCHTARGET = new Key<>("launchtarget");

        private Keys() {
        }
    }
}
