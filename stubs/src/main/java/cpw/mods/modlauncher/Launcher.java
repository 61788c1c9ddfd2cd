// Stand-in for Forge/modlauncher, which no registry serves: only what the updater uses (see README).
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Stand-in for the host's launcher: it plays only the part the updater sees, loading the early
 * services and calling onLoad and initialize. The game itself is not started.
 * Usage: --gameDir DIR --launchTarget TARGET
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) properties.put(IEnvironment.Keys.GAMEDIR.name(), Path.of(args[i + 1]));
            if (args[i].equals("--launchTarget")) properties.put(IEnvironment.Keys.LAUNCHTARGET.name(), args[i + 1]);
        }
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable((T) properties.get(key.name()));
            }
        };
        for (ITransformationService service : ServiceLoader.load(ITransformationService.class)) {
            service.onLoad(environment, Set.of());
            service.initialize(environment);
        }
    }
}
